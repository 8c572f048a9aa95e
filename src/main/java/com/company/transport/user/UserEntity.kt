/*
 * Holds a user's visitor flag, mobile number, username and numeric id.
 */
package com.company.transport.user

class UserEntity(
    var isVisitor: Int,
    var mobile: String,
    var username: String,
    var userId: Int,
)
