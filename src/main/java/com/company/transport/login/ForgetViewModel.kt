/*
 * Backs a password-reset form by requesting an SMS code, counting down 60 seconds and submitting
 * the reset. The countdown lives in interval and is driven by a Handler that reposts itself each
 * second. Form text is stored by property name in the ForgetEntity held by dataLiveData and read
 * back through data. The reset result reaches the caller through a callback.
 */
package com.company.transport.login

import android.app.Application
import android.content.Context
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.company.core.base.ObjectData
import com.company.core.base.launchObject
import com.company.core.util.toast
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import kotlin.reflect.KMutableProperty1

class ForgetViewModel(app: Application) : AndroidViewModel(app) {
    private val loginWanRepository by lazy { LoginWanRepository(getApplication()) }
    val handler = Handler()
    val smsCodeData = ObjectData<JsonObject, ForgetViewModel>(this)

    /**
     * 表单实体
     */
    private val dataLiveData = MutableLiveData(ForgetEntity("", "", "", ""))

    /**
     * Seconds left in the countdown; 0 means none is running.
     */
    var interval = MutableLiveData(0)

    /**
     * Display flag for the new password field, toggled between 0 and 1.
     */
    var newType = MutableLiveData(0)

    /**
     * Display flag for the repeated password field, toggled like newType.
     */
    var aginType = MutableLiveData(0)


    /**
     * 开始1分钟60秒倒计时计时
     *
     */

    fun startTimer() {
        interval.value = 60

        loopSecond(interval)
    }

    /**
     * 切换显示密码方式
     *
     *
     */

    fun setNewType() {
        // Any value other than 0, including null, switches back to 0.
        newType.value = if (newType.value == 0) {
            1
        } else {
            0
        }
    }


    /**
     * 切换显示密码方式
     *
     *
     */

    fun setAgainType() {
        aginType.value = if (aginType.value == 0) {
            1
        } else {
            0
        }
    }


    // 循环倒数
    private fun loopSecond(second: MutableLiveData<Int>) {
        // Each tick subtracts one and posts again, so starting from 60 the value reaches 0 after
        // about 60 seconds and the chain stops.
        handler.postDelayed({
            if (second.value!! > 0) { // 每减一秒
                second.value = second.value?.minus(1)
                loopSecond(second)
            }
        }, 1000)
    }


    val data: ForgetEntity?
        get() = dataLiveData.value


    /**
     * Only the property's name is passed as the key, and nothing is written while the form value
     * is null.
     */
    fun <T> setData(p: KMutableProperty1<T, String>, value: String) {
        dataLiveData.value?.set(p.name, value)
    }

    fun startGetCode(mobile: String) {
        launchObject(this, { loginWanRepository.sendSms(mobile) }, smsCodeData, getApplication())
    }

    fun resetPassword(
        mobile: String,
        smsCode: String,
        password: String,
        confirmPwd: String,
        context: Context,
        callback: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            runCatching {
                loginWanRepository.resetPassword(mobile, smsCode, password, confirmPwd, context)
            }.onSuccess {
                // Only code 200 calls back with true; any other code shows the server message
                // instead. Exceptions are caught by runCatching and handled in onFailure.
                if (it.code == 200) {
                    callback(true)
                } else {
                    context.toast(it.message)
                }

            }.onFailure {
                // Falls back to toString when the exception has no message; only this path reports
                // false.
                context.toast(it.message ?: it.toString())
                callback(false)
            }
        }
    }

    override fun onCleared() {
        // Drops pending countdown posts so the loop stops once the view model is cleared.
        handler.removeCallbacksAndMessages(null)
        super.onCleared()
    }

}
