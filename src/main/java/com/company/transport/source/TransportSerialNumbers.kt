/*
 * Pairs an invitee's serial number with its tid for the invitation request.
 */
package com.company.transport.source

class TransportSerialNumbers(
    val serialNumber: String,
    val tid: Long
)
