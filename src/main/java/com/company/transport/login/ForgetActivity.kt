/*
 * Drives the password-reset screen. Each text field pushes every edit into the view model's data,
 * and observers on the view model's interval and visibility values redraw the code button and the
 * two password fields. Requesting an SMS code needs a phone of at least 11 characters and no
 * running countdown; it then calls startGetCode before startTimer. Confirming checks the fields in
 * a fixed order and shows a toast at the first failure. After that it checks the password pattern
 * and calls resetPassword, closing the screen only on success.
 */
package com.company.transport.login

import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.onClick
import com.company.core.component.onTextChanged
import com.company.core.util.toast
import com.company.transport.R
import java.util.regex.Matcher
import java.util.regex.Pattern

class ForgetActivity : BaseActivity(R.layout.activity_forget) {
    lateinit var viewModel: ForgetViewModel
    override fun initViews() {
    }
    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(ForgetViewModel::class.java)
        viewModel.interval.observe(this) { onIntervalChanged(it) }
        viewModel.newType.observe(this) { onNewTypeChanged(it) }
        viewModel.aginType.observe(this) { onAgainTypeChanged(it) }
        findViewById<ImageView>(R.id.ic_newpassword).onClick { viewModel.setNewType() }
        findViewById<ImageView>(R.id.ic_againword).onClick { viewModel.setAgainType() }
        // Each field passes a property reference and its new text to setData, so viewModel.data
        // holds the latest values that the code button and confirm read.
        findViewById<EditText>(R.id.et_phone).onTextChanged { viewModel.setData<ForgetEntity>(ForgetEntity::mobile, it) }
        findViewById<EditText>(R.id.et_vecode).onTextChanged { viewModel.setData<ForgetEntity>(ForgetEntity::smsCode, it) }
        findViewById<EditText>(R.id.et_password).onTextChanged{viewModel.setData<ForgetEntity>(ForgetEntity::password, it)}
        findViewById<EditText>(R.id.et_confirmPwd).onTextChanged { viewModel.setData<ForgetEntity>(ForgetEntity::confirmPwd, it) }
        findViewById<TextView>(R.id.tx_vecode_register).onClick {
            val phone=viewModel.data!!.mobile
            if(phone==""||phone.length<11){
                toast(this,"请输入正确的手机号")
            }else if((viewModel.interval.value ?: 0) <= 0){
                viewModel.startGetCode(phone)
                viewModel.startTimer()
            }
        }
        viewModel.smsCodeData.callback { }
    }
    private fun onIntervalChanged(it: Int){
        // For example, an interval of 30 shows "重新获取(30s)", and 0 or below restores the original
        // label.
        findViewById<TextView>(R.id.tx_vecode_register).text=if (it > 0) "重新获取(${it}s)" else "获取验证码"
    }
    private fun onNewTypeChanged(it: Int?) {
        // A value of 0 masks the password with the hide icon; any other value, null included,
        // shows plain text with the open icon.
        findViewById<ImageView>(R.id.ic_newpassword).setBackgroundResource(if(it==0) {
            R.drawable.hide
        } else {
            R.drawable.open
        })
        findViewById<EditText>(R.id.et_password).inputType=if(it==0) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        // Puts the caret after the last character once the input type has switched.
        findViewById<EditText>(R.id.et_password).setSelection( findViewById<EditText>(R.id.et_password).text.toString().length)
    }
    private fun onAgainTypeChanged(it: Int?) {
        findViewById<ImageView>(R.id.ic_againword).setBackgroundResource(if(it==0) {
            R.drawable.hide
        } else {
            R.drawable.open
        })
        findViewById<EditText>(R.id.et_confirmPwd).inputType=if(it==0) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        findViewById<EditText>(R.id.et_confirmPwd).setSelection( findViewById<EditText>(R.id.et_confirmPwd).text.toString().length)
    }
    @OnClick(id = "bn_back")
    fun onBack() = finish()
    @OnClick(id = "bn_confirm")
     fun onConfirm(){
        val data=viewModel.data
        // Because the checks run in field order, an empty phone is reported before any other
        // problem, and a 10-digit number also fails here.
        if(data?.mobile.isNullOrEmpty()||data!!.mobile.length<11){
            toast(this,"请输入正确的手机号")
        }else if(data.smsCode.isNullOrEmpty()){
            toast(this,"请输入验证码")
        }else if(data.password.isNullOrEmpty()){
            toast(this,"请设置8～16位数字及英文组合密码")
        }else if(data.confirmPwd.isNullOrEmpty()){
            toast(this,"请输入确认密码")
        }else if(data.password!=data.confirmPwd){
            toast(this,"请输入相同的密码")
        }else{
            // 8-16 letters and digits, not all digits and not all letters
            val pwd="^(?![0-9]+\$)(?![a-zA-Z]+\$)[0-9A-Za-z]{8,16}\$"
            // Worked cases: "abc12345" matches, "12345678" fails the all-digits lookahead,
            // "abcdefgh" fails the all-letters one, and "abc123" is too short.
            val p: Pattern= Pattern.compile(pwd)
            val m: Matcher =p.matcher(data.password)
            if(!m.matches()){
                toast(this,"密码必须由8~16位字母+数字组成")
            }else{
                // The callback gets a boolean; only true shows the success toast and closes the
                // screen, so false leaves the form open as it is.
                viewModel.resetPassword(data.mobile,data.smsCode,data.password,data.confirmPwd,this){
                    if(it){
                        toast(this,"密码修改成功",handler)
                        finish()
                    }
                }
            }
        }
    }
}
