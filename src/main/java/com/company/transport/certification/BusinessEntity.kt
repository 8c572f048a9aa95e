/*
 * Holds merchant profile fields, and check() returns the first validation message in order (phone,
 * then licenses), or an empty string when all pass.
 */
package com.company.transport.certification

import com.company.core.util.isPhone

/**
 * 商户资料
 */
class BusinessEntity {
    var consumerServicePhone: String = "" //联系电话
    var licenseVos: ArrayList<License> = arrayListOf() //证件照片 licenseType 证件类型 005 营业执照
    var creditCode: String = ""//统一社会信用代码
    var name: String = "" //企业名称
    var corporationName: String = "" //法定代表人
    var address: String = "" //地址
    var fullAddress: String = "" //位置详情
    var fullAddressCoordinate: String = "" //定位经纬度
    var businessScope: String = "" //经营范围
    var type: String = "" //公司类型

    fun check(): String {
        if (consumerServicePhone.isEmpty()) {
            return "请填写联系电话"
        }
        // Since && binds tighter than ||, only 11-character numbers go through isPhone; longer
        // than 13 fails, while 12 or 5 characters pass.
        if (consumerServicePhone.length > 13 || (consumerServicePhone.length == 11) && !consumerServicePhone.isPhone()
        ) {
            return "请正确填写联系电话"
        }
        if (licenseVos.isEmpty()) {
            return "请上传营业执照"
        }
        var tag = false
        // One entry of type "005" is enough; other types alone still fail.
        for (item in licenseVos) {
            if (item.licenseType == "005") {
                tag = true
                break
            }
        }
        if (!tag) {
            return "请上传营业执照"
        }
        return ""
    }

}
