/*
 * Holds one license record's fields as mutable properties, with no behavior.
 */
package com.company.transport.certification

class LicenseInfoEntity (var id:Long,var licenseType:String, var photos:String, var holder:String, var gender:Int, var serialNumber:String, var birthday:String,var deadline:String,var model:String, var fullAddress:String, var issueTime:String)
