/*
 * Holds the state of a freight publish form (a header object, a list of up to five route lines and
 * a split-profit object) in LiveData, and turns it into the request body that the freight
 * repository saves or publishes. The route lines are plain JSON objects, edited in place by the
 * screen and by fee calculation. dataResult asks the repository for each line's fees at the same
 * time and fills one completion flag per line. check then polls those flags on the application
 * handler and runs the callback once every line has answered. initData goes the other way: it
 * reshapes a loaded detail response into the form that createEntity expects.
 */
package com.company.transport.publish

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.company.core.util.DateUtil
import com.company.core.util.formatToJsonArray
import com.company.core.util.formatToString
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.log
import com.company.transport.TransportApplication
import com.company.transport.city.CityRepository
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.math.BigDecimal

import kotlinx.coroutines.launch

class FreightPublishViewModel(application: Application) : AndroidViewModel(application) {

    private val cityRepository by lazy { CityRepository() }

    private val freightRepository by lazy { FreightRepository(getApplication<Application>() as Context) }

    /**
     * One empty line object, so index 0 is valid before any line is added. A fresh array on each
     * read, as lines are added to the array in place.
     */
    private val defaultTransportLines get() = JsonParser.parseString("[{}]").asJsonArray

    /**
     * The screen reads and edits these line objects directly; the value is re-assigned only when
     * observers must see a change in the number of lines.
     */
    val transportLines = MutableLiveData(defaultTransportLines)

    val transportInfoVo = MutableLiveData(JsonObject())

    val splitProfit = MutableLiveData(JsonObject())

    /**
     * Each flag sits at the same index as its line in transportLines; dataResult rebuilds the list
     * and check reads it, while call records whether the callback has already run for the current
     * round of answers.
     */
    var commitComplete: MutableList<Boolean> = mutableListOf()
    var call = false

    /**
     * Each field gets a fresh object instead of being cleared, so anything still holding the old
     * objects is left untouched.
     */
    fun reset() {
        transportLines.value = defaultTransportLines
        transportInfoVo.value = JsonObject()
        splitProfit.value = JsonObject()
    }

    /**
     * Every value is stored as its string form, so a number passed here reads back as a JSON
     * string; re-assigning the same object is what notifies observers.
     */
    fun set(data: MutableLiveData<JsonObject>, key: String, value: Any) {
        data.value!!.addProperty(key, value.toString())
        data.value = data.value
    }

    /**
     * The line is changed in place and the LiveData value is not re-assigned, so observers are not
     * notified; index must be within the current array.
     */
    fun setTransportLine(key: String, value: Any, index: Int) {
        transportLines.value!![index].asJsonObject.addProperty(key, value.toString())
    }

    fun getTransportLine(index: Int): JsonObject {
        return transportLines.value!![index].asJsonObject
    }

    fun addWay() {
        // Caps the form at five lines; a call at the cap changes nothing and notifies no one.
        if (transportLines.value!!.size() < 5) {
            transportLines.value!!.add(JsonObject())
            transportLines.value = transportLines.value
        }
    }

    fun removeWay(index: Int) {
        // Removal is by position, so every later line moves down one index and commitComplete
        // built earlier no longer lines up.
        transportLines.value!!.remove(index)
        transportLines.value = transportLines.value
    }

    fun getLocation(name: String, request: (lng: BigDecimal, lat: BigDecimal) -> Unit) {
        viewModelScope.launch {
            val result = runCatching {
                cityRepository.getPosition(name)
            }
            // The request runs only for a status of 0; a thrown error or any other status leaves
            // it uncalled.
            result.onSuccess {
                if (it.getInt("status") == 0) {
                    // 经纬度
                    val location = it
                        .getAsJsonObject("result")
                        .getAsJsonObject("location")
                    val lng = location.get("lng").asBigDecimal
                    val lat = location.get("lat").asBigDecimal
                    request(lng, lat)
                }
            }
        }
    }

    /**
     * The list is sized to the current line count before any request starts, so a response can
     * never write past the end of it.
     */
    fun dataResult(callback: () -> Unit) {
        commitComplete.clear()
        for (i in 0 until transportLines.value!!.size()) {
            commitComplete.add(false)
        }
        var index = 0
        for (transportLine in transportLines.value!!) {
            val line = transportLine.asJsonObject
            // Copies the loop counter into a val so that each coroutine writes to its own slot and
            // not to whatever index holds when it resumes.
            val i = index
            viewModelScope.launch {
                val result = runCatching {
                    val bespokePercent = transportInfoVo.getString("bespokePercent")
                    val breakPercent = transportInfoVo.getString("breakPercent")
                    val mileage = line.getString("mileage")
                    val yuanChe = line.getString("yuanChe")
                    val agentNumber = transportInfoVo.getInt("agentNumber")
                    freightRepository.dataResult(
                        yuanChe, mileage, bespokePercent, breakPercent, agentNumber
                    )
                }
                // Only a code of 200 fills the line and marks it done; a failure or any other code
                // leaves its flag false, so check keeps polling.
                result.onSuccess { result ->
                    if (result.code == 200) {
                        val data = result.data!!
                        // Fees are written into the same line objects that transportLines holds,
                        // so createEntity picks them up without a LiveData update.
                        line.addProperty(
                            "singleExpectCost",
                            data.getString("singleExpectCost")
                        )
                        line.addProperty(
                            "singleBespokeCash",
                            data.getString("singleBespokeCash")
                        )
                        line.addProperty(
                            "singleBreakCash",
                            data.getString("singleBreakCash")
                        )
                        line.addProperty("bespokeCash", data.getString("bespokeCash"))
                        line.addProperty("breakCash", data.getString("breakCash"))
                        // 已接收
                        commitComplete[i] = true
                        // Clearing call after each answer lets a later completed round run the
                        // callback again.
                        call = false
                    }
                }
            }
            index++
        }
        // Polling starts right after the requests are launched; the first look comes one second
        // later.
        check(callback)
    }

    private var cleared = false

    override fun onCleared() {
        super.onCleared()
        // check reads this flag on every tick and stops posting once the view model is gone.
        cleared = true
    }

    /**
     * 延迟检查结果
     */
    private fun check(callback: () -> Unit) {
        (getApplication<Application>() as TransportApplication)
            .handler
            .postDelayed({
                // Stops the loop for good once onCleared has run.
                if (cleared) return@postDelayed
                var complete = true
                for (c in commitComplete) {
                    if (!c) {
                        complete = false
                        break
                    }
                }
                // Any false flag posts another check one second later, so this repeats until every
                // line has answered.
                if (!complete) {
                    check(callback)
                    return@postDelayed
                }
                // Setting call before the callback makes one completed round run it only once,
                // even if another check is already waiting.
                if (!call) {
                    call = true
                    // 计算单项总运费完毕
                    callback()
                }
            }, 1000)
    }

    fun save(callback: (Int, String) -> Unit) {
        // createEntity builds a new object on each call, so the logged body and the saved body are
        // made separately.
        log(createEntity())
        freightRepository.save(createEntity(), callback)
    }

    fun publish(callback: (Int, String) -> Unit) {
        freightRepository.publish(createEntity(), callback)
    }

    /**
     * Both the header and the lines are deep-copied by a round trip through their JSON text, so
     * the edits below never reach the LiveData objects the form shows.
     */
    fun createEntity(): JsonObject {
        // 所有数据都在这里面
        val entity = JsonObject()
        // 这里面只有一个数据
        val transportInfoVos = JsonArray()
        // 头部信息
        val transportInfoVo = JsonParser.parseString(this.transportInfoVo.value!!.toString()).asJsonObject
        // 运输需求单编号
        val serialNumber = transportInfoVo.getString("serialNumber")
        // 编辑
        entity.addProperty("id", transportInfoVo.getString("id"))
        // serialNumber decides whether this is an edit of an existing order, and each line below
        // is tagged with it only when it is not empty.
        entity.addProperty("serialNumber", serialNumber)
        entity.addProperty("relation", "1")
        // 派车
        transportInfoVo.addProperty("transportWay", 1)
        // 货物类别 0 普通货物
        transportInfoVo.addProperty("productCategory", 0)
        transportInfoVo.addProperty("agentType", 2)
        // 车辆类型
        transportInfoVo.addProperty("truckType", 2)
        // 派车方式
        transportInfoVo.addProperty("dispatchWay", 0)
        // 分润比例
        transportInfoVo.add("splitProfit", splitProfit.value)
        // 要求配货/运输开始/结束时间，传日期类型后面追加00:00:00/23:59:59;
        transportInfoVo.addProperty(
            "transportStartTime",
            transportInfoVo.getString("transportStartTime").let {
                // A value of up to 10 characters is taken to be a date alone and gets a
                // start-of-day time added; any longer value is passed through as it is.
                if (it.length <= 10)
                // yyyy-MM-dd
                    "$it 00:00:00"
                else
                    it
            }
        )
        transportInfoVo.addProperty(
            "transportEndTime",
            transportInfoVo.getString("transportEndTime").let {
                if (it.length <= 10)
                // yyyy-MM-dd
                    "$it 23:59:59"
                else
                    it
            }
        )
        // 要求配货时间
        transportInfoVo.addProperty(
            "bespokeStartTime",
            DateUtil.now("yyyy-MM-dd") + " 00:00:00"
        )
        // 运输线路
        val transportLines = JsonParser.parseString(this.transportLines.value!!.toString()).asJsonArray
        // The loop changes the copied lines, which are attached to the header only after every
        // line is done.
        for (element in transportLines) {
            val line = element.asJsonObject
            // 编辑
            if (serialNumber.isNotEmpty()) {
                line.addProperty("serialNumber", serialNumber)
            }
            line.addProperty("transportWay", 1)
            // The address is kept as one space-separated string on the form and sent as an array,
            // the reverse of what initData does.
            line.add("loadAddressName",
                line.getString("loadAddressName").formatToJsonArray(" ")
            )
            line.add("unloadAddressName",
                line.getString("unloadAddressName").formatToJsonArray(" ")
            )
            // 分润信息
            val breakInfo = JsonObject()
            // breakInfo is attached first and filled afterwards; because the line holds a
            // reference to it, the later properties still appear in the output.
            line.add("breakInfo", breakInfo)
            // 分润类型
            val agentType = 2
            // 预占
            breakInfo.addProperty("bespokeType", agentType)
            breakInfo.addProperty("bespokePercent", transportInfoVo.getString("bespokePercent"))
            breakInfo.addProperty("bespokeCash", line.getString("bespokeCash"))
            // 中断
            breakInfo.addProperty("breakType", agentType)
            breakInfo.addProperty("breakPercent", transportInfoVo.getString("breakPercent"))
            breakInfo.addProperty("breakCash", line.getString("breakCash"))
            // 分润系数
            breakInfo.addProperty("bespokeCoefficient", 100)
            breakInfo.addProperty("breakCoefficient", 100)
            // 单次物流预期费用
            line.addProperty(
                "singleExpectCost",
                line.getString("singleExpectCost")
            )
            // 单次预占车费分润
            breakInfo.addProperty(
                "singleBespokeCash",
                line.getString("singleBespokeCash")
            )
            // 单次中断车费分润
            breakInfo.addProperty(
                "singleBreakCash",
                line.getString("singleBreakCash")
            )
            // id
            breakInfo.addProperty(
                "id",
                line.getInt("breakInfoId")
            )
        }
        // The header carrying its lines goes in as the only item of transportInfoVos, which is the
        // shape initData reads back.
        transportInfoVo.add("transportLines", transportLines)
        transportInfoVos.add(transportInfoVo)
        entity.add("transportInfoVos", transportInfoVos)
        return entity
    }

    fun getDetail(serialNumber: String, callback: (JsonObject) -> Unit) {
        viewModelScope.launch {
            val result = runCatching { freightRepository.getDetail(serialNumber) }
            // The callback runs only when the call succeeds; a failure is dropped without a call.
            result.onSuccess {
                callback(it.data())
            }
        }
    }

    /**
     * Only the first transportInfoVos item is used, and its lines are reshaped in place into the
     * form's layout before they are put in LiveData.
     */
    fun initData(data: JsonObject) {
        val transportInfoVo = data.getAsJsonArray("transportInfoVos")[0].asJsonObject
        val transportLineArray = transportInfoVo.getAsJsonArray("transportLines")
        var index = 0
        for (element in transportLineArray) {
            val transportLine = element.asJsonObject
            // An address that arrives as an array is joined with spaces, and any other value is
            // written back through getString.
            if (transportLine.get("loadAddressName").isJsonArray) {
                val array = transportLine.getAsJsonArray("loadAddressName")
                transportLine.addProperty("loadAddressName", array.formatToString(" "))
            } else {
                transportLine.addProperty("loadAddressName", transportLine.getString("loadAddressName"))
            }
            if (transportLine.get("unloadAddressName").isJsonArray) {
                val array = transportLine.getAsJsonArray("unloadAddressName")
                transportLine.addProperty("unloadAddressName", array.formatToString(" "))
            } else {
                transportLine.addProperty("unloadAddressName", transportLine.getString("unloadAddressName"))
            }
            val breakInfo = transportLine.getAsJsonObject("breakInfo")
            // Both percentages come from the first line's breakInfo only, since the form keeps a
            // single value for all lines.
            if (index == 0) {
                transportInfoVo.addProperty("bespokePercent", breakInfo.getString("bespokePercent"))
                transportInfoVo.addProperty("breakPercent", breakInfo.getString("breakPercent"))
            }
            transportLine.addProperty("bespokeCash", breakInfo.getString("bespokeCash"))
            transportLine.addProperty("breakCash", breakInfo.getString("breakCash"))
            // Keeping the breakInfo id on the line lets createEntity write it back into the
            // rebuilt breakInfo when saving.
            transportLine.addProperty("breakInfoId", breakInfo.getInt("id"))
            index++
        }

        val teamInfo = data.getAsJsonObject("teamInfo")
        val teamTransportation = teamInfo.getAsJsonArray("teamTransportation")
        log("teamInfo", teamInfo)
        val tramUsers = teamInfo.getAsJsonArray("tramUsers")
        transportInfoVo.addProperty("agentName", teamInfo.getString("name"))
        // agentNumber is the number of entries in teamTransportation, and this count is what
        // dataResult sends with each fee request.
        transportInfoVo.addProperty("agentNumber", teamTransportation.size())
        // A missing tramUsers array counts as zero people.
        transportInfoVo.addProperty("totalPerson", tramUsers?.size() ?: 0)
        transportInfoVo.addProperty("overallLoad", teamInfo.getInt("overallLoad"))

        val splitProfit = transportInfoVo.getAsJsonObject("splitProfit")
        this.splitProfit.value = splitProfit
        // A nested transportInfoVo object takes priority over the outer one. In that case the
        // percentage and agent fields set above are copied into it.
        if (transportInfoVo.has("transportInfoVo")) {
            val nested = transportInfoVo.getAsJsonObject("transportInfoVo")
            for (key in listOf("bespokePercent", "breakPercent", "agentName", "agentNumber", "totalPerson", "overallLoad")) {
                // A key is copied only when the outer object has it, and it replaces any value the
                // nested object already holds under that key.
                if (transportInfoVo.has(key)) nested.add(key, transportInfoVo.get(key))
            }
            this.transportInfoVo.value = nested
        } else {
            this.transportInfoVo.value = transportInfoVo
        }
        // The line array is set last, so observers see lines that are already reshaped.
        this.transportLines.value = transportLineArray
        log("transportLines", transportLineArray)
    }

}
