/*
 * Mutable holder pairing a product serial number with transport serial numbers.
 */
package com.company.transport.source

import java.util.ArrayList

class InvitationEntity {
    var productSerialNumber: String = ""
    var transportSerialNumbers = ArrayList<TransportSerialNumbers>()
}
