package com.company.transport.entity

import java.math.BigDecimal

/**
 * 车队
 * @param id 车队ID
 * @param name 车队名称
 * @param serialNumber 车队编号
 * @param isVirtual 0 自有车队，1 外协车队
 * @param overallLoad 总载重（吨）
 * @param transportationCategory 车辆品种（"品种-…"）
 * @param transportationType 车辆类型
 * @param number 车辆数
 * @param totalPerson 司机人数
 * @param selected 列表中是否选中（本地）
 */
class Fleet(
    val id: Long = 0,
    val name: String = "",
    val serialNumber: String = "",
    val isVirtual: Int = 0,
    val overallLoad: BigDecimal = BigDecimal(0),
    val transportationCategory: String = "",
    val transportationType: String = "",
    val number: Int = 0,
    val totalPerson: Int = 0,
    var selected: Boolean = false
) {
    /** The same selection, under the name AssignActivity uses. */
    var isSelected: Boolean
        get() = selected
        @JvmName("setIsSelected") set(value) {
            selected = value
        }
}
