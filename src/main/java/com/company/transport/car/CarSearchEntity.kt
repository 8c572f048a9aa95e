/*
 * Mutable vehicle list filters, read by getList through a LiveData.
 */
package com.company.transport.car

class CarSearchEntity(
    var mark: String,
    var licenseStatus: Int,
    var relation: Int
)
