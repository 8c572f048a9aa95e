/*
 * Validates registration input and returns the first error message it finds, or an empty string
 * when every check passes; password mismatch is checked before the mobile and SMS code fields.
 */
package com.company.transport.login

import java.util.regex.Pattern

class RegisterEntity(var mobile: String, var smsCode: String, var password: String, var confirmPwd: String) {
    fun check(): String {
        if (password != "" && confirmPwd != "") {
            if (password != confirmPwd) {
                return "两次密码输入不一致"
            } else if (mobile == "") {
                return "请输入手机号"
            } else if (smsCode == "") {
                return "请输入短信验证码"
            } else if (!Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,16}$").matcher(password).matches()) {
                return "密码必须由8~16位字母+数字组成"
            }
        } else {
            return "请设置8～16位数字及英文组合密码"
        }
        return ""
    }
}
