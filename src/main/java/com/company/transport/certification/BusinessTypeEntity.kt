/*
 * Type code and display name pair, as listed by getBusinessInfo.
 */
package com.company.transport.certification

/**
 * 商家类型
 */
class BusinessTypeEntity {
    var typeCode: String = ""
    var typeName: String = ""
}
