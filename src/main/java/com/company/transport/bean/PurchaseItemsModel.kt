/*
 * Eight mutable, nullable strings, each defaulting to empty, so it can be built with no arguments.
 */
package com.company.transport.bean

data class PurchaseItemsModel(
    var typeName: String? = "",
    var packageName:String? = "",
    var maxsStock:String? = "",
    var surplusStock:String? = "",
    var startTime:String? = "",
    var endTime:String? = "",
    var timeUnit:String? = "",
    var timeNum: String? = ""
)
