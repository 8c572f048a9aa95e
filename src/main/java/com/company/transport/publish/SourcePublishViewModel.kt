/*
 * Keeps the state of a multi-step form for publishing a cargo source, with each section (products,
 * vehicles, route, issuing terms, deposits, deductions, assignment, loading and unloading
 * contacts) held as its own LiveData JSON object. Edits go through the set functions, which
 * publish a fresh copy of the section and can record a display label. check gates each step, next
 * adds fixed fields, and dataResult asks the repository for computed costs and writes them back.
 * createEntity turns the sections into the nested payload that save sends, and initData does the
 * reverse with a detail response. Either reset or initData should run before editing, so that
 * every section holds an object.
 */
package com.company.transport.publish

import android.app.Application
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.company.core.util.formatLatitudeLongitude
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.int
import com.company.core.util.isNotEmpty
import com.company.core.util.log
import com.company.core.util.string
import com.company.core.util.toast
import com.company.transport.city.CityViewModel
import com.company.transport.entity.toJsonString
import com.company.transport.util.showToast
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so the repository and the toasts can use the application context
 * without holding an activity.
 */
class SourcePublishViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created lazily, on the first repository call, with the application context.
     */
    private val sourceRepository by lazy {
        SourceRepository(getApplication())
    }
    /**
     * The current form step. reset sets it to 1, and save uses it to choose between a draft save
     * (below 3) and a real save.
     */
    var step = 0
    /**
     * Every edit made through set() resets this to false.
     */
    var isSave = false
    var products = MutableLiveData(JsonObject())
    var transports = MutableLiveData(JsonObject())
    var transportLine = MutableLiveData(JsonObject())
    var issue = MutableLiveData(JsonObject())
    var breakInfo = MutableLiveData(JsonObject())
    var deduction = MutableLiveData(JsonObject())
    var contractAssignVo = MutableLiveData(JsonObject())
    /**
     * Maps a key joined with a value to the label shown for that choice. For example, key "unit"
     * with value "4" is stored under "unit4".
     */
    var labelViews = hashMapOf<Any, String>()
    var loadLinkmans = MutableLiveData(JsonObject())
    var unLoadLinkmans = MutableLiveData(JsonObject())
    /**
     * serialNumber and psn are written into every entity built by createEntity. initData chooses
     * them from its arguments, and reset leaves them unchanged.
     */
    var serialNumber = ""
    var psn = ""
    /**
     * Handler() with no arguments binds to the looper of the thread that constructs this view
     * model. save passes it to toast for the repository callbacks.
     */
    val handler = Handler()

    /**
     * Assigns new empty objects instead of clearing the old ones, so observers are notified.
     * labelViews, step, serialNumber and psn are handled separately.
     */
    fun reset() {
        products.value = JsonObject()
        transports.value = JsonObject()
        transportLine.value = JsonObject()
        issue.value = JsonObject()
        breakInfo.value = JsonObject()
        deduction.value = JsonObject()
        contractAssignVo.value = JsonObject()
        loadLinkmans.value = JsonObject()
        unLoadLinkmans.value = JsonObject()

        labelViews.clear()
        step = 1
    }

    /**
     * Looks up the label recorded for the field's current value. Returns "" when no label was
     * stored, for example for values loaded by initData, which records none.
     */
    fun getLabel(it: JsonObject, key: String): String {
        val value = key + it.getString(key)
        if (labelViews.containsKey(value)) {
            return labelViews[value]!!
        }
        return ""
    }

    fun setProducts(key: String, value: String, label: String = "") {
        set(products, key, value, label)
    }

    fun setTransports(key: String, value: String, label: String = "") {
        set(transports, key, value, label)
    }

    fun setTransportLine(key: String, value: String, label: String = "") {
        set(transportLine, key, value, label)
    }

    fun setIssue(key: String, value: String, label: String = "") {
        set(issue, key, value, label)
    }

    fun setBreakInfo(key: String, value: String, label: String = "") {
        set(breakInfo, key, value, label)
    }

    fun setDeduction(key: String, value: String, label: String = "") {
        set(deduction, key, value, label)
    }

    fun setContractAssignVo(key: String, value: String, label: String = "") {
        set(contractAssignVo, key, value, label)
    }

    fun setLoadLinkMansVo(key: String, value: String, label: String = "") {
        set(loadLinkmans, key, value, label)
    }

    fun setUnLoadLinkMansVo(key: String, value: String, label: String = "") {
        set(unLoadLinkmans, key, value, label)
    }

    fun setContractAssignVo(data: JsonObject) {
        contractAssignVo.value = data
    }

    /**
     * The shared write path for all section setters. An empty label is not recorded.
     */
    private fun set(
        obj: MutableLiveData<JsonObject>,
        key: String,
        value: String,
        label: String = ""
    ) {
        if (label.length > 0)
            labelViews[key + value] = label
        // Copies the current object through a JSON string round trip, so the LiveData gets a new
        // instance and earlier holders of the old object do not see the change. Values are always
        // stored as JSON strings.
        val data = JsonParser.parseString(obj.value.toJsonString()).asJsonObject
        data.addProperty(key, value)
        obj.value = data
        isSave = false
    }

    /**
     * Asks the route service for the distance and time between the stored load and unload points,
     * then stores "mileage" and "timeCost" in the route section.
     */
    fun checkMileage(cityViewModel: CityViewModel) {
        // The let block only returns the value unchanged. The !! requires the route section to
        // have been initialised.
        val loadValue = transportLine.value!!.let {
            it
        }
        log("transportLine", transportLine.value.toJsonString())
        if (loadValue.has("loadLatitudeLongitude") && loadValue.has("unloadLatitudeLongitude")) {
            // Stored as "[lng,lat]"; the route service takes "lat,lng".
            val loadLatLong = loadValue["loadLatitudeLongitude"].asString.trim('[', ']').split(",").reversed().joinToString(",")
            // For example, "[116.4,39.9]" is trimmed to "116.4,39.9" and reversed to "39.9,116.4".
            val unloadLatLong = loadValue["unloadLatitudeLongitude"].asString.trim('[', ']').split(",").reversed().joinToString(",")
            cityViewModel.mileage(
                loadLatLong, unloadLatLong
            ) { json ->
                if (json.getInt("status") == 0) {
                    val result = json.getAsJsonObject("result")
                    val routes = result.getAsJsonArray("routes")
                    // Only the first route is used, and an empty route list would make this index
                    // fail.
                    val route = routes[0].asJsonObject
                    val distance = route.getInt("distance")
                    val duration = route.getInt("duration")
                    // "0.##" with FLOOR truncates to at most two decimals and drops trailing
                    // zeros. For example, 12.345 becomes "12.34" and 3.0 becomes "3".
                    val df = DecimalFormat("0.##")
                    df.setRoundingMode(RoundingMode.FLOOR)
                    var cost = duration.toFloat()
                    // When transportType is 1, the duration is doubled. For example, 5400 seconds
                    // becomes 10800, so timeCost is "3" instead of "1.5".
                    if (transportLine.int("transportType") == 1) {
                        cost = duration.toFloat() * 2
                    }
                    // The distance is divided by 1000. For example, 12345 becomes "12.34".
                    val mileage = (distance.toFloat() / 1000).let {
                        df.format(it)
                    }
                    setTransportLine("mileage", mileage)
                    val costFormat = (cost / 3600).let {
                        df.format(it)
                    }
                    setTransportLine("timeCost", costFormat)
                }

            }
        }
    }

    fun step(step: Int) {
        this.step = step
    }

    /**
     * Returns whether the required fields of a step are filled. Steps other than 1 to 3 always
     * pass. Each later check runs only while isPass is still true, so the first missing group
     * decides the result.
     */
    fun check(step: Int): Boolean {
        var isPass = true
        when (step) {
            1 -> {
                isPass = products.value!!.checkItem(
                    "productType",
                    "productName",
                    "num"
                )
                // Unit "4" also requires averageCargo in the vehicle section.
                if (products.value!!.getString("unit") == "4") {
                    if (isPass) {
                        isPass = transports.value!!.checkItem(
                            "vehicleType",
                            "vehicleVariety",
                            "trainNumber",
                            "averageCargo"
                        )
                    }
                } else {
                    if (isPass) {
                        isPass = transports.value!!.checkItem(
                            "vehicleType",
                            "vehicleVariety",
                            "trainNumber"
                        )
                    }
                }
            }
            2 -> {
                isPass = transportLine.value!!.checkItem(
                    "transportType",
                    "loadAddress",
                    "loadFullAddress",
                    "unloadAddress",
                    "unloadFullAddress",
                    "mileage",
                    "timeCost",
                    "startTime",
                    "endTime"
                )
                // The load and unload costs are required only when their "Has" flag is "1".
                if (transportLine.string("unloadCostHas") == "1") {
                    if (isPass) {
                        isPass = transportLine.value!!.checkItem(
                            "unloadCost"
                        )
                    }
                }
                if (transportLine.string("loadCostHas") == "1") {
                    if (isPass) {
                        isPass = transportLine.value!!.checkItem(
                            "loadCost"
                        )
                    }
                }

                // Step 2 also checks the three deadlines held in the issue section, not only the
                // route section.
                if (isPass) {
                    isPass = issue.value!!.checkItem(
                        "orderDeadline",
                        "signDeadline",
                        "payDeadline"
                    )
                }
            }
            3 -> {
                isPass = issue.value!!.checkItem(
                    "issueWay"
                )
                if (isPass) {
                    isPass = transportLine.value!!.checkItem(
                        "linePrice",
                        "preLinePrice",
                        "expectCost"
                    )
                }
                if (isPass) {
                    isPass = breakInfo.value!!.checkItem(
                        "bespokeType",
                        "bespokePercent",
                        "bespokeCash",
                        "breakType",
                        "breakPercent",
                        "breakCash"
                    )
                }
                // deductionRule is a comma list. For example, "1,3" requires deductionMoney_1,
                // deductionMoney_3 and noDeductionTon_3. Entries other than 1, 2 or 3 add no
                // requirement.
                deduction.string("deductionRule").split(",").forEach {
                    when (it) {
                        "1" -> {
                            if (isPass) {
                                isPass = deduction.value!!.checkItem(
                                    "deductionMoney_1"
                                )
                            }

                        }
                        "2" -> {
                            if (isPass) {
                                isPass = deduction.value!!.checkItem(
                                    "deductionMoney_2",
                                    "noDeductionTon_2"
                                )
                            }
                        }
                        "3" -> {
                            if (isPass) {
                                isPass = deduction.value!!.checkItem(
                                    "deductionMoney_3",
                                    "noDeductionTon_3"
                                )
                            }
                        }
                    }

                }
            }
        }
        return isPass
    }

    /**
     * A key fails if it is absent, JSON null, or an empty string. Number values pass through their
     * string form. Values are expected to be primitives, since asString is read from each one.
     */
    private fun JsonObject.checkItem(vararg items: String): Boolean {
        items.forEach {
            if (!has(it) || get(it).isJsonNull || get(it).asString.isNullOrEmpty()) {
                return false
            }
        }
        return true
    }

    /**
     * Writes fixed constants straight into the current objects without calling set(). Observers
     * are not notified, and isSave is left unchanged.
     */
    fun next(step: Int) {
        when (step) {
            1 -> {
                products.value!!.addProperty("productCategory", 0)
                transports.value!!.addProperty("networkTransportation", 1)
            }
            2 -> {
                transportLine.value!!.addProperty("transportWay", 1)
                transportLine.value!!.addProperty("truckType", 2)
            }
        }
    }

    /**
     * Validates the deposit fields and, if they pass, asks the server to compute prices from the
     * form. The results are written back into the form, and callback receives the response data.
     */
    fun dataResult(
        callback: (JsonObject) -> Unit,
        isPublish: Boolean = false,
        type: Int = -1,
        isShowMsg: Boolean = false
    ) {
        // With isShowMsg, a missing linePrice stops the request here. Without it, linePrice is not
        // checked.
        if (isShowMsg) {
            if (transportLine.getString("linePrice").isNullOrEmpty()) {
                showToast("请输入线路单价")
                return
            }
        }
        // type 0 checks only the bespoke deposit and type 1 only the break deposit. type -1 checks
        // both, and other values check neither. bespokeType or breakType 2 selects the percent
        // field; any other value selects the cash field. When isShowMsg is false, a failed check
        // returns without any message.
        if (type == 0) {
            if (breakInfo.getInt("bespokeType") == 2) {
                if (breakInfo.getString("bespokePercent").isEmpty()) {
                    if (isShowMsg) {
                        showToast("请输入预约金比例")
                    }
                    return
                }
            } else {
                if (breakInfo.getString("bespokeCash").isEmpty()) {
                    if (isShowMsg) {
                        showToast("请输入预约金金额")
                    }
                    return
                }
            }
        }
        if (type == 1) {
            if (breakInfo.getInt("breakType") == 2) {
                if (breakInfo.getString("breakPercent").isEmpty()) {
                    if (isShowMsg) {
                        showToast("请输入保证金比例")
                    }
                    return
                }
            } else {
                if (breakInfo.getString("breakCash").isEmpty()) {
                    if (isShowMsg) {
                        showToast("请输入保证金金额")
                    }
                    return
                }
            }
        }
        if (type == -1) {
            if (breakInfo.getInt("bespokeType") == 2) {
                if (breakInfo.getString("bespokePercent").isEmpty()) {
                    if (isShowMsg) {
                        showToast("请输入预约金比例")
                    }
                    return
                }
            } else {
                if (breakInfo.getString("bespokeCash").isEmpty()) {
                    if (isShowMsg) {
                        showToast("请输入预约金金额")
                    }
                    return
                }
            }
            if (breakInfo.getInt("breakType") == 2) {
                if (breakInfo.getString("breakPercent").isEmpty()) {
                    if (isShowMsg) {
                        showToast("请输入保证金比例")
                    }
                    return
                }
            } else {
                if (breakInfo.getString("breakCash").isEmpty()) {
                    if (isShowMsg) {
                        showToast("请输入保证金金额")
                    }
                    return
                }
            }
        }

        // Exceptions from the request are caught and shown as a message, and the callback is not
        // called on failure.
        viewModelScope.launch {
            runCatching {
                sourceRepository.dataResult(
                    transportLine.getString("linePrice"),
                    products.getString("num"),
                    transports.getString("trainNumber"),
                    breakInfo.getString("bespokePercent"),
                    breakInfo.getString("breakPercent"),
                    issue.getInt("issueWay"),
                    products.getInt("unit"),
                    breakInfo.getString("bespokeCash"),
                    breakInfo.getString("breakCash"),
                    breakInfo.getString("bespokeType"),
                    breakInfo.getString("breakType")
                )
            }.onSuccess {
                // Only code 200 counts as success. Any other code shows the server message.
                if (it.code == 200) {
                    val data = it.data!!
                    setTransportLine(
                        "singleExpectCost",
                        data.getString("singleExpectCost")
                    )
                    setBreakInfo(
                        "singleBespokeCash",
                        data.getString("singleBespokeCash")
                    )
                    setBreakInfo(
                        "singleBreakCash",
                        data.getString("singleBreakCash")
                    )
                    // On publish, the server's cash values replace the user's. Percent values are
                    // replaced on publish, or when that deposit is in percent mode (type 2).
                    if (isPublish) {
                        setBreakInfo("bespokeCash", data.getString("bespokeCash"))
                        setBreakInfo("breakCash", data.getString("breakCash"))
                    }
                    if (isPublish || breakInfo.getInt("bespokeType") == 2) {
                        setBreakInfo("bespokePercent", data.getString("bespokePercent"))
                    }
                    if (isPublish || breakInfo.getInt("breakType") == 2) {
                        setBreakInfo("breakPercent", data.getString("breakPercent"))
                    }

                    callback(data)
                } else {
                    toast(getApplication(), it.message)
                }
            }.onFailure {
                toast(getApplication(), it.message ?: "计算失败")
            }
        }
    }

    /**
     * The entity is wrapped in a one-element array. For steps below 3, the repository's save is
     * used with the step number; otherwise realSave is used, and its message is shown on failure.
     * callback runs only on code 200.
     */
    fun save(callback: () -> Unit) {
        val queryArgs = JsonArray()
        queryArgs.add(createEntity())
        if (step < 3) {
            sourceRepository.save(queryArgs, step) {
                toast(getApplication(), if (it == 200) "保存成功" else "保存失败", handler)
                if (it == 200) {
                    callback()
                }
            }
        } else {
            sourceRepository.realSave(queryArgs) { code, msg ->
                toast(getApplication(), if (code == 200) "保存成功" else msg ?: "保存失败", handler)
                if (code == 200) {
                    callback()
                }
            }
        }
    }

    /**
     * getTemporaryProduct, getDetail and getRoundDown all drop failures silently: the callback is
     * simply not called.
     */
    fun getTemporaryProduct(request: (JsonObject) -> Unit) {
        viewModelScope.launch {
            runCatching {
                sourceRepository.getTemporaryProduct()
            }.onSuccess {
                request(it.data())
            }
        }
    }

    /**
     * psn is sent only when isPsn is true; otherwise an empty string goes in its place.
     */
    fun getDetail(serialNumber: String, psn: String, isPsn: Boolean = false,request: (JsonObject) -> Unit) {
        viewModelScope.launch {
            runCatching {
                sourceRepository.getDetail(serialNumber, if (!isPsn) "" else psn)
            }.onSuccess {
                request(it.data())
            }
        }
    }

    /**
     * Builds the payload: psn, serialNumber and a one-plan "contractInfoVo" array whose plan holds
     * the sections. Building it also writes minCarriers and possibly roundDown into the live form.
     */
    fun createEntity(): JsonObject {
        val entity = JsonObject()
        entity.addProperty("psn", psn)
        entity.addProperty("serialNumber", serialNumber)

        val arrayPlan = JsonArray()
        val planOne = JsonObject()
        arrayPlan.add(planOne)
        entity.add("contractInfoVo", arrayPlan)
        planOne.addProperty("transportWay", 1)
        val arrayProduct = JsonArray()
        arrayProduct.add(products.value)
        planOne.add("products", arrayProduct)
        planOne.add("contractRouteCitys", JsonArray())
        // This must run before transports.value is read on the next line, because set() publishes
        // a new object; reading earlier would miss minCarriers.
        setTransports("minCarriers", "1")
        log("averageCargo====", transports.getString("averageCargo"))
        planOne.add("transport", transports.value)

        //线路
        val transportLine = JsonParser.parseString(transportLine.value.toJsonString()).asJsonObject
        //路线的地址必须以城市名开头 详细地址处理
        val loadAddressName = transportLine.getString("loadFullAddress")
        // The area name is split on spaces, and the first three parts are prefixed to the full
        // address when it does not already start with the first part. For example, "A B C" with
        // "Road 5" gives "ABCRoad 5". This needs at least three parts, otherwise the index access
        // fails.
        val loadAddressSplit = transportLine.getString("loadAddressName").split(" ")
        if (!loadAddressName.startsWith(loadAddressSplit[0])) {
            transportLine.addProperty(
                "loadFullAddress",
                loadAddressSplit[0] + loadAddressSplit[1] + loadAddressSplit[2] + loadAddressName
            )
        }


        val unloadAddressName = transportLine.getString("unloadFullAddress")
        val unloadAddressSplit = transportLine.getString("unloadAddressName").split(" ")
        if (!unloadAddressName.startsWith(unloadAddressSplit[0])) {
            transportLine.addProperty(
                "unloadFullAddress",
                unloadAddressSplit[0] + unloadAddressSplit[1] + unloadAddressSplit[2] + unloadAddressName
            )
        }

        // This runs after the prefix logic above, which still reads these fields as strings. From
        // here on they are arrays.
        createAddressNames(transportLine, "loadAddressName")
        createAddressNames(transportLine, "unloadAddressName")
        // Dates become day bounds: the start gets " 00:00:00" and the end gets " 23:59:59".
        // initData strips these suffixes again.
        if (transportLine.has("startTime") && transportLine.getString("startTime").length > 0) {
            transportLine.addProperty(
                "startTime",
                transportLine.getString("startTime") + " 00:00:00"
            )
        }
        if (transportLine.has("endTime") && transportLine.getString("endTime").length > 0) {
            transportLine.addProperty(
                "endTime",
                transportLine.getString("endTime") + " 23:59:59"
            )
        }

        if (transportLine.has("mileage")) {
            // Removes the fixed suffix text so only the number is sent. checkMileage stores
            // mileage without it, but the field may hold text entered elsewhere.
            val mileage = transportLine["mileage"].asString
            transportLine.addProperty(
                "mileage",
                mileage.replace("公里", "")
            )
        }


        if (transportLine.has("timeCost")) {
            val cost = transportLine["timeCost"].asString
            transportLine.addProperty(
                "timeCost",
                cost.replace("小时", "")
            )
        }

        //联系人
        val loadLinkmans = JsonArray()
        val unLoadLinkmans = JsonArray()
        // Each contact section is sent as a one-element array, and only when it is non-empty.
        if (this.loadLinkmans.value.isNotEmpty()) {
            loadLinkmans.add(this.loadLinkmans.value)
            transportLine.add("loadLinkmans", loadLinkmans)
        }
        if (this.unLoadLinkmans.value.isNotEmpty()) {
            unLoadLinkmans.add(this.unLoadLinkmans.value)
            transportLine.add("unLoadLinkmans", unLoadLinkmans)
        }

        planOne.add("transportLines", transportLine)

        //扣款
        val deductionsArray = JsonArray()
        val deductionRules = deduction.string("deductionRule")
        // Any entry other than "1" or "2" falls into the else branch and takes the rule-3 fields.
        // An empty rule string splits into one "" entry, but that array is then discarded at the
        // length check below.
        deductionRules.split(",").forEach {
            val deductionJson = JsonObject()
            deductionJson.addProperty("deductionRule", it)
            if (it == "1") {
                deductionJson.addProperty(
                    "deductionMoney",
                    deduction.string("deductionMoney_1")
                )
            } else if (it == "2") {
                deductionJson.addProperty(
                    "deductionMoney",
                    deduction.string("deductionMoney_2")
                )
                deductionJson.addProperty(
                    "noDeductionTon",
                    deduction.string("noDeductionTon_2")
                )
            } else {
                deductionJson.addProperty(
                    "deductionMoney",
                    deduction.string("deductionMoney_3")
                )
                deductionJson.addProperty(
                    "noDeductionTon",
                    deduction.string("noDeductionTon_3")
                )
            }
            deductionsArray.add(deductionJson)
        }
        if (deductionRules.length > 0) {
            planOne.add("deductions", deductionsArray)
        } else {
            planOne.add("deductions", JsonArray())
        }

        // A missing roundDown defaults to "001". It is written through set(), so the form keeps
        // it, and it is set before breakInfo.value is read.
        if (breakInfo.string("roundDown").isNullOrEmpty()) {
            setBreakInfo("roundDown", "001")
        }
        planOne.add("breakInfo", breakInfo.value)
        // A copy, so the appended time suffixes do not reach the form. Unlike startTime and
        // endTime, these deadlines are suffixed without an emptiness check.
        val issue = JsonParser.parseString(issue.value.toJsonString()).asJsonObject
        issue.addProperty(
            "signDeadline",
            issue.getString("signDeadline") + " 00:00:00"
        )
        issue.addProperty(
            "payDeadline",
            issue.getString("payDeadline") + " 00:00:00"
        )
        planOne.add("issue", issue)

        // The assignment section is included only when it has at least one property.
        if (contractAssignVo.value!!.size() > 0) {
            planOne.add("contractAssignVo", contractAssignVo.value)
        }


        log("publish data", entity)
        return entity
    }


    /**
     * Replaces a space-separated string with an array of its parts. For example, "A B C" becomes
     * ["A","B","C"], and an empty string becomes [""].
     */
    private fun createAddressNames(
        transportLine: JsonObject,
        addressName: String
    ) {
        val originAddressName = transportLine.getString(addressName).split(" ")
        val loadAddressNameArray = JsonArray()
        originAddressName.forEach {
            loadAddressNameArray.add(it)
        }
        transportLine.add(addressName, loadAddressNameArray)
    }

    //用详情数据填充各部分
    fun initData(data: JsonObject, serialNumber: String = "", psn: String = "") {
        //serialNumber psn有不同情况
        this.serialNumber = if (serialNumber.startsWith("TP_PRODUCT")) {
            serialNumber
        } else {
            psn
        }

        // An empty psn, or one starting with "TP_CONTINUE", is kept; otherwise serialNumber is
        // used. For example, ("TP_PRODUCT_1", "P2") sets both fields to "TP_PRODUCT_1".
        this.psn = if (psn == "" || psn.startsWith("TP_CONTINUE")) {
            psn
        } else {
            serialNumber
        }


        // Only the first product is loaded. The products, transport, transportLines, breakInfo and
        // issue entries must exist, or these reads fail.
        val productsJson = data.get("products").asJsonArray[0].asJsonObject
        val transportJson = data.get("transport").asJsonObject
        val transportLinesJson = data.get("transportLines").asJsonObject

        val deductionsArray =
            if (!(data.has("deductions") && !data.get("deductions").isJsonNull)) {
                JsonArray()
            } else {
                data.get("deductions").asJsonArray
            }
        val breakInfoJson = data.get("breakInfo").asJsonObject
        val issueJson = data.get("issue").asJsonObject

        products.value = productsJson
        transports.value = transportJson

        var addressAreaName = ""
        // Joins the area array back into a space-separated string, the reverse of
        // createAddressNames. For example, ["A","B","C"] becomes "A B C".
        transportLinesJson.get("loadAddressName").asJsonArray.forEachIndexed { index, it ->
            addressAreaName = addressAreaName.plus(
                if (index > 0) {
                    " "
                } else {
                    ""
                }
            ).plus(it.asString)
        }
        transportLinesJson.addProperty(
            "loadAddressName",
            addressAreaName
        )

        var unLoadAddressAreaName = ""
        transportLinesJson.get("unloadAddressName").asJsonArray.forEachIndexed { index, it ->
            unLoadAddressAreaName =
                unLoadAddressAreaName.plus(if (index > 0) {
                    " "
                } else {
                    ""
                }).plus(it.asString)
        }

        transportLinesJson.addProperty(
            "unloadAddressName",
            unLoadAddressAreaName
        )

        // Removes the day-bound suffixes added by createEntity, so the date fields hold plain
        // dates again.
        transportLinesJson.addProperty(
            "startTime",
            transportLinesJson.getString("startTime").replace(" 00:00:00", "").trim()
        )

        transportLinesJson.addProperty(
            "endTime",
            transportLinesJson.getString("endTime").replace(" 23:59:59", "").trim()
        )
        transportLinesJson.addProperty(
            "loadLatitudeLongitude",
            formatLatitudeLongitude(transportLinesJson.getString("loadLatitudeLongitude"))
        )
        transportLinesJson.addProperty(
            "unloadLatitudeLongitude",
            formatLatitudeLongitude(transportLinesJson.getString("unloadLatitudeLongitude"))
        )

        transportLine.value = transportLinesJson

        // An absent value and a JSON null both skip this block, and then the previous contact
        // object is kept. Only the first contact is loaded.
        val loadLinkMansJson = transportLinesJson.get("loadLinkmans")
        if (null != loadLinkMansJson && loadLinkMansJson.toString() != "null") {
            val linkMans = loadLinkMansJson.asJsonArray
            if (null != linkMans && linkMans.size() > 0) {
                this.loadLinkmans.value = linkMans[0].asJsonObject
            }
        }

        val unLoadLinkMansJson = transportLinesJson.get("unLoadLinkmans")
        if (null != unLoadLinkMansJson && unLoadLinkMansJson.toString() != "null") {
            val linkMans = unLoadLinkMansJson.asJsonArray
            if (null != linkMans && linkMans.size() > 0) {
                this.unLoadLinkmans.value = linkMans[0].asJsonObject
            }
        }

        breakInfo.value = breakInfoJson
        issueJson.addProperty(
            "signDeadline",
            issueJson.getString("signDeadline").replace(" 00:00:00", "").trim()
        )

        issueJson.addProperty(
            "payDeadline",
            issueJson.getString("payDeadline").replace(" 00:00:00", "").trim()
        )
        issue.value = issueJson

        val deductionJson = JsonObject()
        var deductionRules = ""
        // Rebuilds the flat form from the deduction list. Entries with a null rule or an empty
        // money value are skipped. For example, [{rule 1, money 50}, {rule 2, money 30, ton 10}]
        // gives deductionRule "1,2", deductionMoney_1 "50", deductionMoney_2 "30" and
        // noDeductionTon_2 "10".
        deductionsArray.forEachIndexed { index, jsonElement ->
            val objectData = jsonElement.asJsonObject
            if (!objectData.get("deductionRule").isJsonNull) {
                val rule = jsonElement.asJsonObject["deductionRule"].asString
                if (objectData.getString("deductionMoney").length > 0) {
                    val deduction = if (jsonElement.asJsonObject["deductionMoney"].isJsonNull) {
                        ""
                    } else {
                        jsonElement.asJsonObject["deductionMoney"].asString
                    }
                    deductionRules += (if (deductionRules.isEmpty()) "" else ",") + rule
                    // For rule 1 the ton value is "", and it goes unused because only rules 2 and
                    // 3 store it.
                    val deductionTon = if (rule == "1") {
                        deductionJson.addProperty(
                            "deductionMoney_1",
                            deduction
                        )
                        ""
                    } else {
                        if (!jsonElement.asJsonObject["noDeductionTon"].isJsonNull) {
                            jsonElement.asJsonObject["noDeductionTon"].asString
                        } else {
                            ""
                        }
                    }
                    if (rule == "2") {
                        deductionJson.addProperty(
                            "deductionMoney_2",
                            deduction
                        )
                        deductionJson.addProperty(
                            "noDeductionTon_2",
                            deductionTon
                        )
                    }
                    if (rule == "3") {
                        deductionJson.addProperty(
                            "deductionMoney_3",
                            deduction
                        )
                        deductionJson.addProperty("noDeductionTon_3", deductionTon)
                    }
                }
            }
        }
        deductionJson.addProperty(
            "deductionRule",
            deductionRules
        )
        deduction.value = deductionJson

        // A JSON null becomes an empty object, so createEntity leaves the assignment out.
        contractAssignVo.value = if (data.get("contractAssignVo").isJsonNull) {
            JsonObject()
        } else {
            data.getAsJsonObject("contractAssignVo")
        }

    }

    /**
     * Passes the response data to callback on success. Failures are ignored.
     */
    fun getRoundDown(callback: (JsonArray) -> Unit) {
        viewModelScope.launch {
            runCatching {
                sourceRepository.getRoundDown()
            }.onSuccess {
                callback(it.data())
            }
        }
    }
}
