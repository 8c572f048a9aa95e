package com.company.transport.login

class ForgetEntity(
     var mobile: String,     // 手机号
     var smsCode: String,    // 验证码
     var password: String, //新密码
     var confirmPwd: String

) {
    // Sets a field by its name via reflection
    fun set(key: String, value: Any) = ForgetEntity::class.java.getDeclaredField(key).run {
        // Kotlin backing fields are private; an unknown key throws NoSuchFieldException.
        isAccessible = true
        set(this@ForgetEntity, value)
    }
}
