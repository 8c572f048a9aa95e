/*
 * Carries the new password, the repeated entry and the SMS code.
 */
package com.company.transport.setting

class SetPasswordEntity (var password: String,
var againword: String, var smsCode: String)
