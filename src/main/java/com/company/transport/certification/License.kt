/*
 * Holds a license type, photos and optional details defaulting to empty strings.
 */
package com.company.transport.certification

class License(
    var licenseType: String,
    var photos: String,
    var serialNumber: String = "",
    var issueDepartment: String = "",
    var deadline: String = "",
    var issueTime: String = ""
)
