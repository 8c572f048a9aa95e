/*
 * Backs the login screen by holding the form entities and UI flags as LiveData. It validates input
 * and the agreement flag, then starts repository calls whose results land in loginData or
 * smsCodeData. The type value decides which branch getLoginData takes and which entity getSmsCode
 * reads the mobile from. One Handler drives the SMS countdown, and onCleared removes its pending
 * callbacks. The setters change the entities in place rather than posting new LiveData values, so
 * observers of those entities are not notified.
 */
package com.company.transport.login

import android.app.Application
import android.content.Context
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.base.ObjectData
import com.company.core.base.launchObject
import com.company.core.util.toast
import com.company.transport.entity.LoginData
import com.google.gson.JsonObject

class LoginViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * It is created without a Looper argument, so it binds to the Looper of the thread that builds
     * the ViewModel and runs the countdown ticks that loopSecond posts.
     */
    private val handler = Handler()
    private val loginWanRepository by lazy { LoginWanRepository(getApplication()) }
    // 登录后的token等信息
    val loginData= ObjectData<LoginData, LoginViewModel>(this)

    // 登录
    private val loginPasswordEntity = MutableLiveData(LoginPasswordEntity("",""))
    private val loginCodeEntity = MutableLiveData(LoginCodeEntity("",""))
    // 注册
    val registerEntity = MutableLiveData(RegisterEntity("","","",""))
    val smsCodeData = ObjectData<JsonObject, LoginViewModel>(this)

    /**
     * Only values 0 and 2 start a login; getSmsCode treats every value except 0 as registration.
     */
    val type=MutableLiveData(0)// 0:验证码登录 1:注册  2:密码登录
    val agree = MutableLiveData(0) //同意用户协议 0:不同意 1:同意
    // 验证码登录 获取验证码的60秒
    val veLoginSecond = MutableLiveData(0)

    // 注册使用, 用于密码明文密文的显示  设置默认值,防止对象没有实例化
    val openPassword= MutableLiveData(IntArray(2))// 0:注册的密码  1:注册的确认密码

    val showPwd = MutableLiveData(0)// 0:隐藏密码  1:显示密码

    //更改指定位置的openPassword的值
    fun setOpenPassword(index:Int,value:Int){
        // An index outside 0..1 is ignored without an error.
        if(index in 0..1){// 注意,..表示范围.
            // 注意这种,不可以openPassword.value[index] = value
            openPassword.value!![index] = value
        }
    }

    fun setType(data:Int){
        type.value = data
    }

    fun setAgree(data:Int){
        agree.value = data
    }
    fun startLoginSecond(){
        // Each tick of loopSecond lowers this by one, so the value reaches 0 about 60 seconds
        // later.
        veLoginSecond.value = 60
        loopSecond(veLoginSecond)
    }
    fun switchPwd(){
        showPwd.value = if(showPwd.value == 0) 1 else 0
    }
    override fun onCleared() {
        handler.removeCallbacksAndMessages(null)
        super.onCleared()
    }
    /**
     * For example, 60 becomes 59 after one second and the tick reschedules itself until 1 becomes
     * 0. The next tick sees 0, writes 0 and ends the chain.
     */
    private fun loopSecond(second: MutableLiveData<Int>){
        handler.postDelayed({
            if(second.value!! > 0) {
                second.value = second.value?.minus(1)
                loopSecond(second)
            }else{
                second.value = 0
            }
        },1000)
    }
    fun setMobile(mobile:String){
        // The same number goes into both login entities, so switching between code login and
        // password login keeps the typed mobile; registerEntity is left untouched.
        loginPasswordEntity.value?.mobile = mobile
        loginCodeEntity.value?.mobile = mobile
    }
    fun setCode(code:String){
        loginCodeEntity.value?.smsCode = code
    }
    fun setPassword(password:String){
        loginPasswordEntity.value?.password = password
    }
    // 登录
    fun getLoginData(context: Context) {
        // Each branch validates the entity first, then requires agree to be 1, and only then
        // launches the request that fills loginData; any other type does nothing.
        if (type.value == 0) {// 验证码登录
            val text = loginCodeEntity.value!!.check()
            if (text == "") {
                if(agree.value != 1){
                    toast(context,"请先勾选同意协议")
                }else {
                    launchObject({ loginWanRepository.loginCode(loginCodeEntity.value) }, loginData, getApplication())
                }
            } else {
                toast(context, text)
            }
        } else if (type.value == 2) {// 密码登录
            val text = loginPasswordEntity.value!!.check()
            if (text == "") {
                if(agree.value != 1){
                    toast(context,"请先勾选同意协议")
                }else {
                    launchObject({ loginWanRepository.loginPassword(loginPasswordEntity.value) }, loginData, getApplication())
                }
            } else {
                toast(context, text)
            }
        }
    }

    // 获取验证码
    fun getSmsCode(context: Context) {
        // Code login uses the login form's mobile; every other type, including 2, reads the
        // register form.
        val mobile = if (type.value == 0) {
            loginCodeEntity.value!!.mobile
        } else {
            registerEntity.value!!.mobile
        }

        // Input that is empty or shorter than 11 characters is rejected here. Longer strings and
        // non-digit characters are passed on to sendSms.
        if (mobile =="" || mobile.length < 11) {
            toast(context, "请输入正确的手机号")
        } else {
            launchObject({ loginWanRepository.sendSms(mobile) }, smsCodeData, getApplication())
        }
    }

    /**
     * It uses the same validate-then-agreement gate as getLoginData and also publishes into
     * loginData, so a registration result is observed the same way as a login.
     */
    fun register(context: Context) {
        val text = registerEntity.value!!.check()
        if (text == "") {
            if(agree.value != 1){
                toast(context,"请先勾选同意协议")
            }else {
                launchObject({ loginWanRepository.register(registerEntity.value) }, loginData, getApplication())
            }
        } else {
            toast(context, text)
        }
    }

}
