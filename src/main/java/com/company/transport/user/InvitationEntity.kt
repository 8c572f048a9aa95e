/*
 * Holds the invitation request that AddUserModel sends through invitationUser.
 */
package com.company.transport.user

class InvitationEntity(
    var relation: Int,
    var roleVos: List<Int>,
    var companyId: String,
    var userId: Int
)
