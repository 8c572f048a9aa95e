/*
 * Password-login form whose check returns a prompt for the first empty field, or an empty string.
 */
package com.company.transport.login

/*
    登录:密码登录
*/
class LoginPasswordEntity(
        var mobile:String,
        var password:String
) {
    fun check():String{
        if(password ==""){
            return  "请输入密码"
        }
        if(mobile ==""){
            return  "请输入手机号"
        }
        return  ""
    }
}
