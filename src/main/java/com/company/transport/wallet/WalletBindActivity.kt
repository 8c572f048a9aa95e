/*
 * Binds a bank card to a wallet and then confirms the card by checking a payment amount. Form
 * input and server results are stored in WalletAccountViewModel through setContent, under keys
 * such as bankAcctNo, bankCode, bankBranchCode and bankCardId. The view model's observable results
 * (companyInfo, bindCardInfo, bindCard, payCheck) decide whether the error row, the success marker
 * or the bind button is shown. onResume and initViews both read the lateinit viewModel, so they
 * rely on initViewModel having run first. The status field links the loaded card's state to
 * whether typing an amount can enable the confirm button.
 */
package com.company.transport.wallet

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.annotation.OnTextChanged
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.FormItem
import com.company.core.component.ImageText
import com.company.core.util.format00
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.component.DialogSearchBank
import com.google.gson.JsonObject

class WalletBindActivity : BaseActivity(R.layout.activity_wallet_bind) {

    /**
     * A single search dialog serves both the bank pick and the branch pick, and its callback is
     * replaced each time it is opened.
     */
    private lateinit var dialogSearchBank: DialogSearchBank
    lateinit var viewModel: WalletAccountViewModel
    /**
     * 0 lets onPayAmount enable the confirm button, and -1, set for manyVerifyFailed, stops it.
     */
    var status = 0

    override fun onResume() {
        super.onResume()
        // Company info is requested on every resume, so the company row refreshes whenever the
        // screen comes back to the foreground.
        viewModel.queryCompanyInfo()

        // Without an "id" extra this is 0, so "0" is stored as bankCardId, unless a card bound on
        // this screen already set it, and no existing card is loaded.
        val bindId = intent.getIntExtra("id",0)
        // Example: an extra of 5 overwrites any stored id with "5", and the next block then calls
        // getBindCard(5).
        if(bindId>0 || viewModel.getContent("bankCardId").isNullOrEmpty()){
            viewModel.setContent("bankCardId",bindId.toString())
        }
        if(bindId>0){
            viewModel.getBindCard(bindId)
        }
    }

    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(WalletAccountViewModel::class.java)
        // Registered once here, so each later companyInfo value refills the company row.
        viewModel.companyInfo.callback { value ->
            findViewById<FormItem>(R.id.tx_bankCompany).setContent(value.getString("companyName"))
        }
        // Fills both the visible rows and the view model keys, so later calls that read those keys
        // see the loaded card's values.
        viewModel.bindCardInfo.callback { value ->
            findViewById<FormItem>(R.id.tx_bankAcctNo).setContent(value.getString("acctNo"))
            findViewById<FormItem>(R.id.tx_bankCode).setContent(value.getString("bankName"))
            findViewById<FormItem>(R.id.tx_bankBranchCode).setContent(value.getString("bankBranchName"))
            viewModel.setContent("bankAcctNo",value.getString("acctNo"))
            viewModel.setContent("bankCode",value.getString("bankCode"))
            viewModel.setContent("bankBranchCode",value.getString("bankBranchCode"))

            log("bindCardInfo", value)
            // Unverified and succeeded give the same view state. Any status not listed leaves the
            // visibility and the status field unchanged.
            when(value.getString("status")){
                "unverified"->{
                    status = 0
                    findViewById<LinearLayout>(R.id.ly_error).visibility = View.GONE
                    findViewById<ImageText>(R.id.bind_success).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.bn_bindCard).visibility = View.GONE
                }
                "succeeded" ->{
                    status = 0
                    findViewById<LinearLayout>(R.id.ly_error).visibility = View.GONE
                    findViewById<ImageText>(R.id.bind_success).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.bn_bindCard).visibility = View.GONE
                }
                "verifyFailed"->{
                    status = 0
                    findViewById<TextView>(R.id.bn_bindCard).visibility = View.GONE
                    findViewById<ImageText>(R.id.bind_success).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ly_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tx_error_tips).text = "打款认证失败，请检查金额重新录入"
                }
                "manyVerifyFailed"->{
                    // With -1, onPayAmount no longer enables the confirm button for this card.
                    status = -1
                    findViewById<LinearLayout>(R.id.ly_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tx_error_tips).text = "已失败达到3次，建议拨打电话(400-555-0100)进行重新打款进行认证"
                    findViewById<ImageText>(R.id.bind_success).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.bn_bindCard).visibility = View.GONE
                }
            }
        }
    }

    override fun initViews() {
        dialogSearchBank = DialogSearchBank(this).also {
            it.initViewModel(viewModel)
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    /*
    ** 账号更改
     */
    @OnTextChanged(id = "tx_bankAcctNo")
    fun onBankAcctNo(text:String){
        viewModel.setContent("bankAcctNo",text)
    }
    /*
    ** 金额更改
     */
    @OnTextChanged(id = "payAmount")
    fun onPayAmount(text:String){
        // The enabling block runs only inside the lambda passed to format00. Nothing in this class
        // disables the button again, so clearing the amount leaves it enabled.
        text.format00(findViewById<FormItem>(R.id.payAmount).getEditView()){
            if(text.isNotEmpty() && status==0){
                findViewById<Button>(R.id.bn_confirm).setBackgroundResource(R.drawable.bk_blue_corner4)
                findViewById<Button>(R.id.bn_confirm).setTextColor(getColor(R.color.white))
                findViewById<Button>(R.id.bn_confirm).isEnabled = true
            }
        }
    }
    /*
    ** 绑定银行卡
     */
    @OnClick(id = "bn_bindCard")
    fun onBindCard() {
        // The result handler is attached before bindCard() is sent. Processing or unverified
        // stores the returned id as bankCardId. Any other status shows the server's failureMsg in
        // the error row.
        viewModel.bindCard.callback { value ->
            when(val status = value.getString("status")){
                "processing","unverified" -> {
                    toast("请输入打款金额进行验证")
                    findViewById<TextView>(R.id.bn_bindCard).visibility = View.GONE
                    findViewById<ImageText>(R.id.bind_success).visibility = View.VISIBLE
                    viewModel.setContent("bankCardId",value.getString("id"))
                }
                else -> {
                    findViewById<LinearLayout>(R.id.ly_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tx_error_tips).text = value.getString("failureMsg")
                }
            }
        }
        viewModel.bindCard()
    }

    @OnClick(id = "bn_confirm")
    fun onConfirm() {
        // Succeeded and failed both open WalletSuccessActivity and close this screen. Failed also
        // passes value="failed". Only manyVerifyFailed shows an error here, and any other status
        // hides the error row.
        viewModel.payCheck.callback{
            when (val status = it.getString("status")) {
                "succeeded" -> {
                    findViewById<LinearLayout>(R.id.ly_error).visibility = View.GONE
                    //进入成功认证界面
                    startActivity(Intent(this,WalletSuccessActivity::class.java))
                    finish()
                }
                "failed" -> {
                    //进入失败认证界面
                    val intent = Intent(this,WalletSuccessActivity::class.java)
                    intent.putExtra("value","failed")
                    startActivity(intent)
                    finish()
                }
                "manyVerifyFailed" -> {
                    findViewById<LinearLayout>(R.id.ly_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tx_error_tips).text = "已失败达到3次，建议拨打电话(400-555-0100)进行重新打款进行认证"
                }
                else -> {
                    findViewById<LinearLayout>(R.id.ly_error).visibility = View.GONE
                }
            }
        }

        val text = findViewById<FormItem>(R.id.payAmount).getValue()
        // An empty amount sends no request, even though the handler above has already been
        // attached.
        if(text.isNotEmpty()){
            viewModel.payCheck(text)
        }

    }

    /*
    ** 选择银行
     */
    @OnClick(id = "tx_bankCode")
    fun onBankCode(){
        dialogSearchBank.setHint("请输入搜索的银行")
        // Tag 0 marks a bank pick. The code is stored under bankCode, and the name is stored under
        // bankName through the overload that also fills the row. Any other tag just closes the
        // dialog.
        dialogSearchBank.setCallback { value, tag ->
            if(tag==0) {
                val name = value.getString("name")
                val bankCode = value.getString("bankCode")
                viewModel.setContent("bankCode",bankCode)
                viewModel.setContent(findViewById<FormItem>(R.id.tx_bankCode), "bankName", name)
            }
            dialogSearchBank.close()
        }
        // Mode 0 matches the tag check in the callback above.
        dialogSearchBank.show(0)
    }

    /*
    ** 选择支行
     */
    @OnClick(id = "tx_bankBranchCode")
    fun onBankBranchCode(){
        val bank = viewModel.getContent("bankCode")
        // The bank code can come from the bank dialog or from a loaded card. Without one, the
        // branch search is refused.
        if(bank.isNullOrEmpty()){
            toast("请先选择银行")
            return
        }
        dialogSearchBank.setHint("请输入搜索的开户行支行")
        // Only tag 1 counts as a branch pick. It stores bankBranchCode and shows the branch name,
        // and every result closes the dialog.
        dialogSearchBank.setCallback { value, tag ->
            if(tag==1) {
                val name = value.getString("name")
                val bankBranchCode = value.getString("bankBranchCode")
                viewModel.setContent("bankBranchCode",bankBranchCode)
                viewModel.setContent(findViewById<FormItem>(R.id.tx_bankBranchCode), "bankBranchName", name)
            }
            dialogSearchBank.close()
        }
        dialogSearchBank.show(1)
    }

}
