/*
 * Pairs nullable psn and orderSerialNumber strings in a read-only data class.
 */
package com.company.transport.bean

data class JoinDelegationModel(val psn: String?,val orderSerialNumber: String?)
