package com.company.transport.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.math.BigDecimal

/**
 * Parcelize writes every constructor property into the parcel, so a field added here is carried
 * too. Every property has a default, so a no-argument constructor exists; its 0 for divideState,
 * unit and issueWay matches none of their listed codes.
 */
@Parcelize
class Inventory(
    var serialNumber: String = "",
    var psn: String = "",
    var divideState: Int = 0,           //状态:1待接单. 2已接单. 3签到. 4装货. 5发车. 6卸货. 7签收
    var divideStateName: String = "",   //状态名称
    var signCountdown: Int = 0,         //签到倒计时
    var remainProductNum: BigDecimal = BigDecimal(0),    //剩余货物余量
    var remainTrainNum: Int  = 0,              //剩余车次
    var loadAddress: String = "",       //装货地-显示文字
    var loadAddressCode: MutableList<String?> = mutableListOf(),    //装货地-编码
    var loadAddressName: MutableList<String?> = mutableListOf(),    //装货地-行政区划
    var loadFullAddress: String = "",   //装货地-full address
    var loadLatitudeLongitude: String = "", //装货地-经纬度
    var unloadAddress: String = "",     //卸货地-显示文字
    var unloadAddressCode: MutableList<String?> = mutableListOf(),  //卸货地-编码
    var unloadAddressName: MutableList<String?> = mutableListOf(),  //卸货地-行政区划
    var unloadFullAddress: String = "", //卸货地-full address
    var unloadLatitudeLongitude: String = "", //卸货地-经纬度
    var mileage: BigDecimal = BigDecimal(0),     //同运输轨迹实际里程（公里）
    var expectCost: BigDecimal = BigDecimal(0),  //同预计成本
    var bespokeCash: BigDecimal = BigDecimal(0), //同现金余额（元）
    var signDeadline: String = "",      //签到截止时间
    var linePrice: BigDecimal = BigDecimal(0),   //线上：单价；线下：总价
    var preLinePrice: BigDecimal = BigDecimal(0),    //接货前：单价；接货后：总价
    var startTime: String = "", //接单截止时间开始，如果接单有值则显示和时间无关
    var endTime: String = "",   //接单截止时间截止
    var yuanDun: BigDecimal = BigDecimal(0),     //吨位:吨
    var unit: Int = 0,                  //吨位单位：1-吨，2-车
    var issueWay: Int = 0,              //类型:1-线上，2-线下
    var wayType: String = ""            //运输方式
) : Parcelable {

    // String templates and logging get the toJsonString output here instead of the class name and
    // hash.
    override fun toString(): String {
        return toJsonString(this)
    }
}
