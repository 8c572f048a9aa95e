/*
 * Keeps the form state: three Int visibility flags and one entity with the typed passwords. The
 * text setters mutate that entity in place without reassigning its LiveData, so typing notifies no
 * observer; only the flags are observed. setWord runs checkPassword and forwards the entity and
 * callback to SetRepository only when every check passes.
 */
package com.company.transport.setting

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.util.toast
import java.util.regex.Pattern

class ChangePasswordModal(application: Application) :
    AndroidViewModel(application) {
    /**
     * Built on first submission from the application rather than an activity.
     */
    private val setRepository by lazy {
        SetRepository(getApplication<Application>())
    }

    //是否显示旧密码
    var originalPwdType = MutableLiveData<Int>(0)

    //是否显示新密码
    var newPasswordType = MutableLiveData<Int>(0)

    //是否显示确认密码
    var againPasswordType = MutableLiveData<Int>(0)

    //修改密码实力对象
    var changePasswordEntity =
        MutableLiveData<ChangePasswordEntity>(ChangePasswordEntity("", "", ""))

    /**
     * A value of 0 becomes 1, while 1 or null becomes 0, so the flag stays 0 or 1.
     */
    fun setOriginalPwdType() {
        val value = originalPwdType.value
        originalPwdType.value = if (value != null && value == 0) 1 else 0
    }

    fun setNewPasswordType() {
        val value = newPasswordType.value
        newPasswordType.value = if (value != null && value == 0) 1 else 0
    }

    fun setAgainPasswordType() {
        val value = againPasswordType.value
        againPasswordType.value = if (value != null && value == 0) 1 else 0
    }

    fun setOriginalPwd(word: String) {
        val value = changePasswordEntity.value
        value?.originalPwd = word
    }

    fun setPassword(word: String) {
        val value = changePasswordEntity.value
        value?.password = word
    }

    fun setAgainPassword(word: String) {
        val value = changePasswordEntity.value
        value?.againword = word
    }

    /**
     * On a failed check the callback is never called, and the toast is the only feedback.
     */
    fun setWord(context: Context, callback: (Int, String) -> Unit) {
        if (checkPassword(context)) {
            setRepository.changePassWord(changePasswordEntity.value, callback)
        }
    }

    fun checkPassword(context: Context): Boolean {
        val value = changePasswordEntity.value?.originalPwd
        val value2 = changePasswordEntity.value?.password
        val value3 = changePasswordEntity.value?.againword

        // Emptiness is checked for all three fields before any format check; an old "abc" with an
        // empty new password reports the empty field.
        if (value.isNullOrEmpty()) {
            context.toast("旧密码输入不能为空")
            return false
        }
        if (value2.isNullOrEmpty()) {
            context.toast("新密码输入不能为空")
            return false
        }
        if (value3.isNullOrEmpty()) {
            context.toast("确认密码输入不能为空")
            return false
        }
        //密码必须是8~16位字母+数字的组合
        val pattern =
            Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,16}$")
        if (!pattern.matcher(value).matches()) {
            context.toast("旧密码必须由8~16位字母+数字组成")
            return false
        }
        if (!pattern.matcher(value2).matches()) {
            context.toast("新密码必须由8~16位字母+数字组成")
            return false
        }
        if (!pattern.matcher(value3).matches()) {
            context.toast("确认密码必须由8~16位字母+数字组成")
            return false
        }
        // Only new and confirmation are compared.
        if (value2 != value3) {
            context.toast("新密码与确认密码输入不一致，请重新输入")
            return false
        }
        return true
    }
}
