/*
 * Shows the receiving account details for topping up the wallet and lets the user copy each one.
 * virtualBank is requested in onResume, so the details reload each time the screen comes back.
 * This needs initViewModel to have set viewModel first. The callback writes accountName,
 * virtualBankCode and openBank into their TextViews. Each copy button passes its TextView to copy,
 * which puts the current text on the clipboard and shows a toast naming the field.
 */
package com.company.transport.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.util.getString
import com.company.core.util.toast
import com.company.transport.R
import com.google.gson.JsonObject

/**
 * 钱包充值
 */
class WalletRechargeActivity : BaseActivity(R.layout.activity_wallet_recharge) {

    lateinit var viewModel: WalletViewModel

    override fun onResume() {
        super.onResume()
        viewModel.virtualBank()
    }

    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(WalletViewModel::class.java)
        // This callback is the only place the three detail fields are filled.
        viewModel.virtualBank.callback {
            findViewById<TextView>(R.id.accountName).text =
                it.getString("accountName")
            findViewById<TextView>(R.id.virtualBankCode).text =
                it.getString("virtualBankCode")
            findViewById<TextView>(R.id.openBank).text =
                it.getString("openBank")
        }
    }

    override fun initViews() {

    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_confirm")
    fun onConfirm() {
        // Confirm only closes the screen, the same as back.
        finish()
    }

    @OnClick(id = "copy_accountName")
    fun onCopyAccountName() {
        val edit = findViewById<TextView>(R.id.accountName)
        copy("收款户名", edit)
    }

    @OnClick(id = "copy_openBank")
    fun onCopyOpenBank() {
        val edit = findViewById<TextView>(R.id.openBank)
        copy("收款银行", edit)
    }

    @OnClick(id = "copy_virtualBankCode")
    fun onCopyVirtualBankCode() {
        val edit = findViewById<TextView>(R.id.virtualBankCode)
        copy("收款账号", edit)
    }

    /**
     * Copies whatever the TextView shows at that moment, so before the callback has run it copies
     * the layout's initial text.
     */
    private fun copy(message: String, edit: TextView) {
        val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cmb.setPrimaryClip(ClipData.newPlainText("Label", edit.text.toString()))
        toast(this, "$message" + "已复制到剪切板")
    }

}
