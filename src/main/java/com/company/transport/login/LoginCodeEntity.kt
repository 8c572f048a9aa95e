/*
 * Holds SMS-login input; check returns a message for the first empty field, otherwise an empty
 * string.
 */
package com.company.transport.login

class LoginCodeEntity(var mobile:String, var smsCode:String) {//短信登录

    fun check():String{

        if (mobile == ""){
            return "请输入手机号"
        }
        if (smsCode == ""){
            return "请输入短信验证码"
        }
        return ""
    }
}
