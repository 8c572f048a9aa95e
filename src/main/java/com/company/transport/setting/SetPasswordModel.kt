/*
 * Backs a set-password screen: two 0/1 toggle flags, a resend countdown and a SetPasswordEntity
 * collecting the new password, its confirmation and the SMS code. The view feeds input through the
 * setters, which change that entity in place. startGetCode asks SetRepository to send the SMS
 * code, and startTimer then counts interval down from 60 on the main-thread handler.
 * SetPasswordSure validates the entity with checkPassword and, only if it passes, launches the
 * repository request with its result delivered to commit.data.
 */
package com.company.transport.setting

import android.app.Application
import android.content.Context
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.base.Commit
import com.company.core.base.ObjectData
import com.company.core.base.launchObject
import com.company.core.util.toast
import com.google.gson.JsonObject
import java.util.regex.Pattern

class SetPasswordModel(application: Application) : AndroidViewModel(application) {
    val handler = Handler()

    private val setRepository by lazy { SetRepository(getApplication<Application>()) }

    private val commit: Commit<SetPasswordModel> = Commit(ObjectData<JsonObject, SetPasswordModel>(this))

    private var newType: MutableLiveData<Int> = MutableLiveData(0)
    private var aginType: MutableLiveData<Int> = MutableLiveData(0)

    var interval = MutableLiveData(0)

    var setPasswordEntity = MutableLiveData(SetPasswordEntity("", "",""))

    fun getCommit(): Commit<SetPasswordModel> {
        return commit
    }

    fun getNewType(): MutableLiveData<Int> {
        return newType
    }

    fun setNewType(newType: MutableLiveData<Int>) {
        this.newType = newType
    }

    fun setNewType() {
        // Flips between 0 and 1; any value other than 0, including null, becomes 0.
        this.newType.value = if (newType.value == 0) 1 else 0
    }

    fun getAginType(): MutableLiveData<Int> {
        return aginType
    }

    fun setAginType(aginType: MutableLiveData<Int>) {
        this.aginType = aginType
    }


    fun setAgainType() {
        this.aginType.value = if (aginType.value == 0) 1 else 0
    }

    fun startGetCode(mobile: String, callback: (Int?) -> Unit){
        setRepository.sendSms(mobile,callback)
    }

    /**
     * Restarts the countdown at 60 each call; the view can observe interval to know when a new
     * code may be requested.
     */
    fun startTimer() {
        interval.value = 60
        loopSecond(interval)
    }

    // Counts the value down by one each second until it reaches zero
    private fun loopSecond(second: MutableLiveData<Int>) {
        // Each tick reposts itself only while the value is above zero, so starting from 60 gives
        // 60 decrements and stops at 0 after about 60 seconds.
        handler.postDelayed({
            if (second.value!! > 0) {
                second.value = second.value?.minus(1)
                loopSecond(second)
            }
        }, 1000)
    }

    fun setNewPassword(word: String) {
        // Changes a field of the held object without assigning value, so observers of
        // setPasswordEntity are not notified by these setters.
        setPasswordEntity.value?.password = word
    }

    fun setAgainPassword(word: String) {
        setPasswordEntity.value?.againword = word
    }
    fun setSMSCode(code: String) {
        setPasswordEntity.value?.smsCode = code
    }

    fun SetPasswordSure(context: Context) {
        // On a failed check a toast has already been shown and no request is sent.
        if (!checkPassword(context)) return
        launchObject(this, {
            setRepository.setPassWord(setPasswordEntity.value)
        }, commit.data, getApplication<Application>())
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure with one toast: empty
     * password, empty confirmation, mismatch, empty code, then format. For example "abc12345"
     * passes every check, while "12345678" fails only the format check.
     */
    fun checkPassword(context: Context): Boolean {
        val newPassWord = setPasswordEntity.value?.password
        val againPassWord = setPasswordEntity.value?.againword
        val smsCode = setPasswordEntity.value?.smsCode
        if (newPassWord.isNullOrEmpty()) {
            toast(context,"密码输入不能为空")
            return false
        }
        if (againPassWord.isNullOrEmpty()) {
            toast(context,"确认密码输入不能为空")
            return false
        }
        // Reached only when both values are non-empty, so this compares two real strings.
        if (newPassWord != againPassWord) {
            toast(context,"新密码与确认密码输入不一致，请重新输入")
            return false
        }
        if (smsCode.isNullOrEmpty()){
            toast(context,"请输入验证码！")
            return false
        }

        // 8 to 16 letters and digits, neither all digits nor all letters
        if (!Pattern.compile("^(?![0-9]+\$)(?![a-zA-Z]+\$)[0-9A-Za-z]{8,16}\$").matcher(newPassWord)
                .matches()) {
            toast(context,"密码必须由8~16位字母+数字组成")
            return false
        }
        return true
    }
}
