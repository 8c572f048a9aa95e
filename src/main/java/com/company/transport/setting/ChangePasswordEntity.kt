/*
 * Mutable holder for the three passwords, updated in place on each keystroke.
 */
package com.company.transport.setting

class ChangePasswordEntity(
    var originalPwd: String,
    var password: String,
    var againword: String
)
