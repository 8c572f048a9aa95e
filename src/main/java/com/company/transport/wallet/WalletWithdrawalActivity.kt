/*
 * Runs a withdrawal screen: it shows the amounts passed in the launching Intent, lets the user
 * pick a bank card and type an amount, then confirms and submits the withdrawal. Bank cards come
 * from the view model's list, which fills the picker dialog and selects the first card. The
 * picker's callback can change that selection. The typed amount is kept in amount by onText and
 * checked in onConfirm against availableAmount. It is then sent with bankCarkId through cashOut,
 * and the commit result either opens the success screen or shows the returned message.
 */
package com.company.transport.wallet

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.company.core.annotation.OnClick
import com.company.core.annotation.OnTextChanged
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.ConfirmDialog
import com.company.core.component.onClick
import com.company.core.util.format00
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.component.BankItem
import com.company.transport.component.DialogBank
import com.google.gson.JsonObject

class WalletWithdrawalActivity : BaseActivity(R.layout.activity_wallet_withdrawal) {
    lateinit var viewModel: WalletViewModel
    lateinit var dialogBack: DialogBank
    var amount = ""
    var availableAmount = "0"
    /**
     * Id of the selected card, set only by initBank; it stays 0 until a card list or picker choice
     * arrives.
     */
    var bankCarkId = 0
    lateinit var confirmDialog: ConfirmDialog

    
    override fun initViewModel() {
        viewModel=ViewModelProvider(this).get(WalletViewModel::class.java)
        // An empty list leaves the dialog options and the current selection unchanged; a non-empty
        // one resets the selection to its first card.
        viewModel.list.callback {
            if (it.size()>0){
                dialogBack.setOptions(it)
                initBank(it.get(0).asJsonObject)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen reloads the cards and reselects the
        // first one.
        viewModel.bankCardList("succeeded")
    }

    override fun initViews() {
        // Read once here and used both by the "all" button and as the upper bound in onConfirm.
        availableAmount = intent.getStringExtra("availableWithDrawlAmount").toString()
        findViewById<TextView>(R.id.availableWithDrawlAmount).text = "可提现金额：￥${availableAmount}元"
        findViewById<TextView>(R.id.unAvailableWithDrawlAmount).text = "不可提现金额：￥${intent.getStringExtra("unAvailableWithDrawlAmount")}元"

        dialogBack = DialogBank(this)
        dialogBack.setTitle("选择提现银行卡")
        dialogBack.setCallback {
            initBank(it)
        }
        confirmDialog= ConfirmDialog(this,R.layout.dialog_withdrawal)
    }

    private fun initBank(it: JsonObject) {
        bankCarkId=it.getInt("id")
        val bk = it.getString("name")

        findViewById<TextView>(R.id.tx_name).text = bk
        // For example, acctNo "6222000011112222" is shown as "(2222)".
        val acctNo = it.getString("acctNo")
        // Only the last four digits of the account number are shown
        findViewById<TextView>(R.id.acctNo).text = "(" + acctNo.substring(acctNo.length - 4) + ")"
        // The bank name is the lookup key; names missing from BankItem.bks fall back to
        // bk_bank_none.
        val icon =
            if (BankItem.bks.containsKey(bk)) BankItem.bks[bk] else R.drawable.bk_bank_none
        Glide.with(this).load(icon).into(findViewById<ImageView>(R.id.im_bank))
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_bank")
    fun onBank() {
        dialogBack.show()
    }

    @OnClick(id = "bn_all")
    fun onAll() {
        // Only sets the field text; amount itself changes only in onText.
        findViewById<EditText>(R.id.et_content).setText(availableAmount)
    }

    @OnClick(id = "bn_confirm")
    fun onConfirm() {
        if (amount.isNotEmpty()) {
            // With availableAmount "100.50", an amount of "120" is rejected as too high, "0.001"
            // as below 0.01, and "50" opens the confirm dialog.
            if (amount.toDouble()>availableAmount.toDouble()){
                toast(this,"超过最大可提现金额")
                return
            }else if (amount.toDouble()<0.01){
                toast(this,"最少提现金额为1分钱")
                return
            }
            confirmDialog.init {
                it.findViewById<TextView>(R.id.tx_amount).text="￥$amount"
                it.findViewById<View>(R.id.cancel_button).onClick {
                    confirmDialog.close()
                }
                it.findViewById<View>(R.id.confirm_button).onClick {
                    if (amount.isNotEmpty()) {
                        // The result callback is registered before cashOut on each confirm click;
                        // code 200 finishes and opens WalletSuccessActivity with value
                        // "withdrawal", and any other code toasts the message.
                        viewModel.commit.callback {code,message->
                            if (code.toInt()==200){
                                toast(this,"申请提现成功")
                                finish()
                                val intent = Intent(this, WalletSuccessActivity::class.java)
                                intent.putExtra("value", "withdrawal")
                                startActivity(intent)
                            }else{
                                toast(this,message)
                            }
                        }
                        viewModel.cashOut(bankCarkId,amount)
                    }
                    // Closes the dialog as soon as the request is sent, without waiting for the
                    // result.
                    confirmDialog.close()
                }
            }
            confirmDialog.show()
        }else{
            toast(this,"请输入提现金额")
            return
        }
    }

    @OnTextChanged(id = "et_content")
    fun onText(it: String) {
        val amountText = findViewById<EditText>(R.id.et_content)
        // format00 gets the EditText and hands back the formatted text through its lambda, which
        // becomes amount.
        it.format00(amountText) {
            amount = it
        }
    }
}
