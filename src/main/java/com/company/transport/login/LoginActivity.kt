/*
 * Drives the login and registration screen: clicks and text edits are passed into LoginViewModel,
 * and observers set up in initViewModel redraw the screen from its LiveData. The type value
 * selects the mode: 0 for SMS-code login, 1 for registration and 2 for password login, and each
 * observer branch toggles the matching layouts. A single countdown value gates SMS requests from
 * both code buttons. A successful login stores the credentials, sets a push alias and closes the
 * activity. Handlers rely on viewModel, which is assigned only in initViewModel.
 */
package com.company.transport.login

import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import cn.jpush.android.api.JPushInterface
import com.company.common.ext.hideSoftInput
import com.company.common.helper.MMKVHelper
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.onTextChanged
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.entity.LoginData
import com.company.transport.web.WebActivity
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(R.layout.activity_login) {
    // Lateinit and assigned only in initViewModel, so a click or text callback that runs before it
    // would throw.
    lateinit var viewModel: LoginViewModel
    private val preferences by lazy { SharedPreferencesUtils(this) }

    @OnClick(id = "bn_close")
    fun onBack() {
        finish()
    }

    @OnClick(id = "nav_login")
    fun onTypeLogin() {
        viewModel.setType(0)
    }

    @OnClick(id = "nav_register")
    fun onTypeRegister() {
        viewModel.setType(1)
    }

    @OnClick(id = "bn_password")
    fun onPwdLoginClick() {
        // Switches between code and password login: type 0 becomes 2, while 2, or any other value
        // including 1, becomes 0.
        val type = viewModel.type.value == 0
        viewModel.setType(if (type) 2 else 0)
    }

    @OnClick(id = "ic_select")
    fun onAgree() {
        // Agreement is kept as 0 or 1, and login and register both refuse to proceed unless it is
        // 1.
        val agree = viewModel.agree.value == 0
        viewModel.setAgree(if (agree) 1 else 0)
    }

    @OnClick(id = "tx_vecode_login")
    fun onLoginCodeClick() {
        onSmsCode()
    }

    @OnClick(id = "tx_vecode_register")
    fun onRegCodeClick() {
        onSmsCode()
    }

    private fun onSmsCode() {
        // Both code buttons share veLoginSecond, so while the countdown is above zero neither one
        // can request another code.
        if (viewModel.veLoginSecond.value == 0) viewModel.getSmsCode(this)
    }

    @OnClick(id = "bn_login")
    fun onLogin() {
        bn_login.hideSoftInput()
        // A null agreement value also counts as not agreed, since only 1 lets the request through.
        if (viewModel.agree.value != 1) {
            toast("请先勾选同意协议")
        } else {
            viewModel.getLoginData(this)
        }
    }

    @OnClick(id = "tx_forget")
    fun forget() {
        startActivity(Intent(this, ForgetActivity::class.java))
    }

    @OnClick(id = "im_cfm_password")
    fun openConfirmPwd(){
        // The icon is picked from the old flag before it is toggled, and the input type from the
        // new one. For example, flag 0 shows the open icon, becomes 1 and makes the text visible.
        // Index 1 of openPassword tracks this field.
        im_cfm_password.setBackgroundResource(if(viewModel.openPassword.value!![1] == 0) R.drawable.open else R.drawable.hide)
        viewModel.setOpenPassword(1,if(viewModel.openPassword.value!![1] == 0) 1 else 0)
       // 0x91 is visible-password text and 0x81 is masked password text, as Android InputType
       // flags.
       if(viewModel.openPassword.value!![1] == 1) et_cfm_password.inputType = 0x00000091 else et_cfm_password.inputType = 0x00000081
    }

    @OnClick(id = "im_reg_password")
    fun openRegisterPwd(){
        // Same toggle as openConfirmPwd, but on index 0 of openPassword for the other registration
        // password field.
        im_reg_password.setBackgroundResource(if(viewModel.openPassword.value!![0] == 0) R.drawable.open else R.drawable.hide)
        viewModel.setOpenPassword(0,if(viewModel.openPassword.value!![0] == 0) 1 else 0)
        if(viewModel.openPassword.value!![0] == 1) et_reg_password.inputType = 0x00000091 else et_reg_password.inputType = 0x00000081
    }

    @OnClick(id = "bn_register")
    fun register(){
        if (viewModel.agree.value != 1) {
            toast("请先勾选同意协议")
        } else {
            viewModel.register(this)
        }
    }

    @OnClick(id = "tx_agree_a")
    fun onAgreeA(){
        startActivity(Intent(this, WebActivity::class.java).also {
            it.putExtra("webUrl","https://contract.company.example/user-agreement.html")
            it.putExtra("navTitle","用户服务协议")
        })
    }

    @OnClick(id = "tx_agree_b")
    fun onAgreeB(){
        startActivity(Intent(this, WebActivity::class.java).also {
            it.putExtra("webUrl","https://contract.company.example/privacy-policy.html")
            it.putExtra("navTitle","隐私协议")
        })
    }

    override fun initViews() {
        // Login fields go through setter methods, whereas the registration fields below change
        // registerEntity's object in place, which does not notify its observers. registerEntity
        // must already hold a value, or the !! throws.
        et_phone.onTextChanged {
            viewModel.setMobile(it)
        }
        et_code.onTextChanged {
            viewModel.setCode(it)
        }
        et_password.onTextChanged {
            viewModel.setPassword(it)
        }
        et_reg_mobile.onTextChanged {
            viewModel.registerEntity.value!!.mobile = it
        }
        et_reg_code.onTextChanged {
            viewModel.registerEntity.value!!.smsCode = it
        }
        et_cfm_password.onTextChanged {
            viewModel.registerEntity.value!!.password = it
        }
        et_reg_password.onTextChanged {
            viewModel.registerEntity.value!!.confirmPwd = it
        }
    }

    @OnClick(id = "ic_showpwd")
    fun onShowPwd() {
        viewModel.switchPwd()
    }

    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        with(viewModel) {
            type.observe(this@LoginActivity, Observer {
                log("type", it)
                when (it) {
                    0 -> {
                        ic_nav_login.visibility = View.VISIBLE
                        ic_nav_register.visibility = View.INVISIBLE
                        nav_login.setTextColor(getColor(R.color.black))
                        nav_register.setTextColor(getColor(R.color.white))
                        ly_forget.visibility = View.GONE
                        bn_password.text = "密码登录"
                        et_code.hint = "请输入验证码"
                        // 0x2 is the number input class, so code login shows a digit keyboard.
                        et_code.inputType = 0x00000002
                        ly_login.visibility = View.VISIBLE
                        ly_register.visibility = View.GONE
                        bn_password.visibility = View.VISIBLE
                        bn_login.visibility = View.VISIBLE
                        bn_register.visibility = View.GONE
                        ly_password.visibility = View.GONE
                        ly_vecode.visibility = View.VISIBLE
                    }
                    1 -> {
                        ic_nav_login.visibility = View.INVISIBLE
                        ic_nav_register.visibility = View.VISIBLE
                        nav_login.setTextColor(getColor(R.color.white))
                        nav_register.setTextColor(getColor(R.color.black))
                        ly_login.visibility = View.GONE
                        ly_register.visibility = View.VISIBLE
                        bn_password.visibility = View.GONE
                        bn_login.visibility = View.GONE
                        bn_register.visibility = View.VISIBLE
                        et_code.inputType = 0x00000091
                    }
                    2 -> {
                        // Mode 2 only swaps the code and password widgets and keeps the rest of
                        // the mode-0 layout. bn_password is hidden in mode 1, so mode 2 is reached
                        // only from mode 0.
                        ly_forget.visibility = View.VISIBLE
                        bn_password.text = "验证码登录"
                        et_code.hint = "请输入密码"
                        et_code.inputType = 0x00000081
                        ly_password.visibility = View.VISIBLE
                        ly_vecode.visibility = View.GONE
                    }
                }
            })
            agree.observe(this@LoginActivity, Observer {
                ic_select.setBackgroundResource(if (it == 0) R.drawable.select else R.drawable.selected)
            })
            veLoginSecond.observe(this@LoginActivity, Observer {
                // For example, a value of 45 puts the retry label with (45s) on both buttons, and
                // at 0 both go back to the request label.
                val turn = "重新获取" + "(${it}s)"
                tx_vecode_login.text = if (it > 0) turn else "获取验证码"
                tx_vecode_register.text = if (it > 0) turn else "获取验证码"
            })
            // On success the uid, token and company id are written to both SharedPreferences and
            // MMKV before the activity finishes. On error, code 200 is ignored and any other code
            // shows its message.
            callback(loginData, {
                preferences.setUid(it.uid)
                preferences.setToken(it.token)
                preferences.setCompanyId(it.companyId)
                addPush(it)
                MMKVHelper.putMMKVValue("user_token", it.token)
                MMKVHelper.putMMKVValue("user_uid", it.uid)
                MMKVHelper.putMMKVValue("company_id", it.companyId)
                finish()
            }, { code, msg ->
                if (code == 200) {
                } else {
                    toast(msg)
                }
            })
            callback(smsCodeData, {
                // A successful SMS request starts the countdown that onSmsCode checks.
                startLoginSecond()
            })
            showPwd.observe(this@LoginActivity, Observer {
                ic_showpwd.setBackgroundResource(if (it == 0) R.drawable.hide else R.drawable.open)
                et_password.inputType = if (it == 0) 0x00000081 else 0x00000091
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                et_password.setSelection(et_password.text.toString().length)
            })
        }
    }

    fun addPush(loginData: LoginData) {
        // Production hosts push to the plain uid, others to a "test_" alias
        if ("https://api-pro.company.example/".contains("pro"))
            JPushInterface.setAlias(this, 0, loginData.uid)
        else
            JPushInterface.setAlias(this, 0, "test_${loginData.uid}")
    }

    override fun resetStatusBar(): Boolean {
        return false
    }

}
