/*
 * Holds the editable form for splitting one cargo source into a child order, as JsonObject
 * LiveData sections (products, transports, transportLine, issue, breakInfo, deduction,
 * contractAssignVo) that the screen reads and writes by key. initData, initSearch or initEmpty
 * fill these sections from server JSON or blanks, and the set* helpers change single keys.
 * dataResult sends the current values to SourceRepository and writes the computed costs back into
 * transportLine and breakInfo. check validates the required keys, and createEntity reverses the
 * display formatting applied by initData to rebuild the request body that save sends through
 * DismantleRepository.
 */
package com.company.transport.dismantle

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.company.core.base.ListData
import com.company.core.base.launchList
import com.company.core.util.format2
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.string
import com.company.core.util.toast
import com.company.transport.entity.Inventory
import com.company.transport.entity.toJsonString
import com.company.transport.publish.SourceRepository
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.launch

class DismantleViewModel(application: Application) : AndroidViewModel(application) {

	/**
	 * Both repositories are built lazily from the Application on first use, so a view model that
	 * only edits fields never creates them.
	 */
	private val dismantleRepository by lazy {
		DismantleRepository(getApplication())
	}
	private val sourceRepository by lazy {
		SourceRepository(getApplication())
	}

	var psn: String = ""            //货源合同编码
	var serialNumber: String = ""   //货源流水号
	var signDeadlineTime = " 00:00:00"  // the time of day initData strips from signDeadline; createEntity puts it back
	/**
	 * Created in init with this view model as owner and filled by initInventoryList through
	 * launchList.
	 */
	val inventoryList: ListData<Inventory, DismantleViewModel>
	lateinit var products: MutableLiveData<JsonObject>
	lateinit var transports: MutableLiveData<JsonObject>
	lateinit var transportLine: MutableLiveData<JsonObject>
	lateinit var issue: MutableLiveData<JsonObject>
	lateinit var breakInfo: MutableLiveData<JsonObject>
	lateinit var psnLinePrice: MutableLiveData<String>
	lateinit var psnPreLinePrice: MutableLiveData<String>
	var remainProductNum = 0.0  //原货源剩余货物数量
	var remainTrainNum = 1  //原货源剩余车辆数量
	var childNum = 0.0 //子货源货物总数量
	var childTrainNumber = 0  //子货源车辆总数量
	/**
	 * A flattened view of the server's deductions list built by initData, with keys deductionRule,
	 * deductionMoney_1, and deductionMoney_N and noDeductionTon_N for rules 2 and 3; createEntity
	 * expands it back into a list.
	 */
	var deduction: MutableLiveData<JsonObject> = MutableLiveData(JsonObject())


	init {
		inventoryList = ListData(this)
		products = MutableLiveData(JsonObject())
		transports = MutableLiveData(JsonObject())
		transportLine = MutableLiveData(JsonObject())
		issue = MutableLiveData(JsonObject())
		breakInfo = MutableLiveData(JsonObject())
		psnLinePrice = MutableLiveData("0")
		psnPreLinePrice = MutableLiveData("0")
	}

	/**
	 * Maps field key plus value to a display label, for example "issueWay2" to the label passed
	 * when issueWay was set to "2"; entries are only added, never removed.
	 */
	var labelViews: HashMap<Any, String> = HashMap()

	/**
	 * Looks up the label for the value the object currently holds under key, and returns "" when
	 * no setter call supplied a label for that pair.
	 */
	fun getLabel(it: JsonObject, key: String): String {
		val argument = "$key${it.getString(key)}"
		return if (labelViews.containsKey(argument)) labelViews[argument]!! else ""
	}

	fun setProducts(key: String, value: String, label: String = "") {
		set(products, key = key, value = value, label = label)
	}

	fun setTransports(key: String, value: String, label: String = "") {
		set(transports, key = key, value = value, label = label)
	}

	fun setTransportLine(key: String, value: String, label: String = "") {
		set(transportLine, key = key, value = value, label = label)
	}

	fun setIssue(key: String, value: String, label: String = "") {
		set(issue, key = key, value = value, label = label)
	}

	fun setBreakInfo(key: String, value: String, label: String = "") {
		set(breakInfo, key, value, label)
	}

	fun setDeduction(key: String, value: String, label: String = "") {
		set(deduction, key = key, value = value, label = label)
	}

	/**
	 * Every set* helper funnels through here, so each change replaces the LiveData value with a
	 * fresh JsonObject and notifies observers once per key. Assigning value must happen on the
	 * main thread.
	 */
	private fun set(
		obj: MutableLiveData<JsonObject>,
		key: String,
		value: String,
		label: String = ""
	) {
		// An empty label leaves any label already recorded for this key and value unchanged.
		if (label.isNotEmpty()) labelViews["$key$value"] = label
		// work on a copy so observers receive a new instance
		val obj1 = JsonParser.parseString(toJsonString(obj.value)).asJsonObject
		obj1.addProperty(key, value)
		obj.value = obj1
	}

	var contractAssignVo: MutableLiveData<JsonObject> = MutableLiveData(JsonObject())

	fun setContractAssign(data: JsonObject) {
		contractAssignVo.value = data
	}

	/**
	 * Asks the server to price the current form and, on code 200, copies the returned amounts into
	 * transportLine and breakInfo before calling callback with the response data. type selects
	 * which inputs must be filled first: 0 needs the bespoke amount, 1 needs the break amount, -1
	 * needs both, and any other type skips the check. When a required amount is missing, the
	 * method returns without a request, a toast or a callback.
	 */
	fun dataResult(
		callback: (JsonObject) -> Unit, isPublish: Boolean = false,
		type: Int = -1 // 0 定制  1 撤销
	) {
		// When the type key is 2, the amount must be given as a percent; any other type value,
		// including the default "1" from initEmpty, requires the cash field instead.
		if (type == 0) {
			if (breakInfo.getInt("bespokeType") == 2) {
				if (breakInfo.getString("bespokePercent").isEmpty()) {
					return;
				}
			} else {
				if (breakInfo.getString("bespokeCash").isEmpty()) {
					return;
				}
			}
		}
		if (type == 1) {
			if (breakInfo.getInt("breakType") == 2) {
				if (breakInfo.getString("breakPercent").isEmpty()) {
					return;
				}
			} else {
				if (breakInfo.getString("breakCash").isEmpty()) {
					return;
				}
			}
		}
		if (type == -1) {
			if (breakInfo.getInt("bespokeType") == 2) {
				if (breakInfo.getString("bespokePercent").isEmpty()) {
					return;
				}
			} else {
				if (breakInfo.getString("bespokeCash").isEmpty()) {
					return;
				}
			}
			if (breakInfo.getInt("breakType") == 2) {
				if (breakInfo.getString("breakPercent").isEmpty()) {
					return;
				}
			} else {
				if (breakInfo.getString("breakCash").isEmpty()) {
					return;
				}
			}
		}
		// Scales the combined goods count by the share of trains: with trainNumber 2,
		// remainProductNum 30, childNum 10, remainTrainNum 3 and childTrainNumber 1, the result is
		// 2 * 40 / 4 = 20.0 before format2. The division is done in Double, so a zero train total
		// yields Infinity or NaN rather than an exception.
		val carryNum =
			((transports.getInt("trainNumber") * (remainProductNum + childNum)) / (remainTrainNum + childTrainNumber)).toString()
				.format2()
		viewModelScope.launch {
			runCatching {
				sourceRepository.dataResult(
					transportLine.getString("linePrice"),
					carryNum,
					transports.getString("trainNumber"),
					breakInfo.getString("bespokePercent"),
					breakInfo.getString("breakPercent"),
					issue.getInt("issueWay"),
					products.getInt("unit"),
					breakInfo.getString("bespokeCash"),
					breakInfo.getString("breakCash"),
					breakInfo.getString("bespokeType"),
					breakInfo.getString("breakType"),
				)
			}.onSuccess {
				// A non-200 code only shows a toast. An exception from the request is caught by
				// runCatching and shown as a toast without running the callback.
				if (it.code == 200) {
					val data = it.data!!
					setTransportLine(key = "singleExpectCost", value = data.getString("singleExpectCost"))
					setTransportLine(key = "singleBespokeCash", value = data.getString("singleBespokeCash"))
					setTransportLine(key = "singleBreakCash", value = data.getString("singleBreakCash"))
					setTransportLine(key = "expectCost", value = data.getString("expectCost"))
					setBreakInfo(key = "singleBespokeCash", value = data.getString("singleBespokeCash"))
					setBreakInfo(key = "singleBreakCash", value = data.getString("singleBreakCash"))
					setBreakInfo(key = "bespokeCash", value = data.getString("bespokeCash"))
					setBreakInfo(key = "breakCash", value = data.getString("breakCash"))
					// Percent fields are overwritten only when publishing or when that kind is
					// percent-based; otherwise the percent the user typed for a cash-based kind
					// stays as it was.
					if (isPublish || breakInfo.getInt("bespokeType") == 2)
						setBreakInfo(key = "bespokePercent", value = data.getString("bespokePercent"))
					if (isPublish || breakInfo.getInt("breakType") == 2)
						setBreakInfo(key = "breakPercent", value = data.getString("breakPercent"))
					callback(data)
				} else toast(getApplication<Application>(), it.message)
			}.onFailure {
				toast(getApplication<Application>(), it.message ?: "")
			}
		}
	}

	/**
	 * Loads the inventory list through launchList, which fills inventoryList with the result.
	 */
	fun initInventoryList() {
		launchList({ dismantleRepository.inventoryList() },
			liveData = inventoryList, context = getApplication())
	}

	/**
	 * The request body is a one-element array holding createEntity's output; building it also sets
	 * transports.minCarriers to "1" as a side effect.
	 */
	fun save(type: Int, callback: (Int, String) -> Unit) {
		val array = JsonArray()
		array.add(createEntity())
		dismantleRepository.realSave(type, array) { code, message ->
			callback(code, message)
		}
	}


	/**
	 * Unlike dataResult, no response code is checked here; request gets the data of any response
	 * that returns without an exception.
	 */
	fun getDetail(serialNumber: String, psn: String, request: (JsonObject) -> Unit) {
		viewModelScope.launch {
			runCatching {
				sourceRepository.getDetail(serialNumber, psn)
			}.onSuccess {
				request(it.data!!)
			}.onFailure {
				toast(getApplication<Application>(), it.message ?: "")
			}
		}
	}

	/**
	 * The checks run in order issue, transports, transportLine, then breakInfo, and the && chain
	 * stops at the first failure. Percent fields are required only when issueWay is 2; otherwise
	 * only the type and cash keys of breakInfo must be filled.
	 */
	fun check(): Boolean {
		var pass = checkItem(issue.value!!, "issueWay", "orderDeadline")
		pass = pass && checkItem(transports.value!!, "trainNumber")
		pass = pass && checkItem(transportLine.value!!, "linePrice")
		if (issue.getInt("issueWay") == 2) {
			if (pass && checkItem(breakInfo.value!!,
					"bespokeType",
					"bespokePercent",
					"bespokeCash",
					"breakType",
					"breakPercent",
					"breakCash")
			) {
				return true
			}
		} else {
			if (pass && checkItem(breakInfo.value!!,
					"bespokeType",
					"bespokeCash",
					"breakType",
					"breakCash")
			) {
				return true
			}
		}
		return false
	}


	/**
	 * A key passes only if it is present, not JSON null and its string form is non-empty; an empty
	 * vararg list passes.
	 */
	private fun checkItem(json: JsonObject, vararg keys: String): Boolean {
		for (item in keys) {
			if (!json.has(item) || json[item].isJsonNull) return false
			if (json[item].asString.isNullOrEmpty()) {
				return false
			}
		}
		return true
	}

	/**
	 * Copies the editable keys from a search result into the form sections and returns the
	 * transport's trainNumber. Keys not listed here, such as products or deductions, are left as
	 * they were.
	 */
	fun initSearch(data: JsonObject): Int {

		val transport = data["transport"].asJsonObject
		val transportLine = data["transportLines"].asJsonObject
		val breakInfo = data["breakInfo"].asJsonObject
		val issue = data["issue"].asJsonObject
		// A JSON null contractAssignVo becomes an empty object, so the LiveData never holds null
		// from this path.
		val contractAssignVo =
			if (!data["contractAssignVo"].isJsonNull) data["contractAssignVo"].asJsonObject else JsonObject()

		setIssue(key = "issueWay", value = issue.getString("issueWay"))
		setTransports(key = "trainNumber", value = transport.getString("trainNumber"))

		setTransportLine(key = "linePrice", value = transportLine.getString("linePrice"))

		setBreakInfo(key = "bespokeType", value = breakInfo.getString("bespokeType"))
		setBreakInfo(key = "breakType", value = breakInfo.getString("breakType"))
		setBreakInfo(key = "bespokePercent", value = breakInfo.getString("bespokePercent"))
		setBreakInfo(key = "bespokeCash", value = breakInfo.getString("bespokeCash"))
		setBreakInfo(key = "breakPercent", value = breakInfo.getString("breakPercent"))
		setBreakInfo(key = "breakCash", value = breakInfo.getString("breakCash"))
		setIssue(key = "orderDeadline", value = issue.getString("orderDeadline"))
		this.contractAssignVo.value = contractAssignVo
		return transport.getInt("trainNumber")
	}

	/**
	 * With init false nothing changes. Otherwise every form field is blanked, and each type field
	 * is set to "1", which dataResult treats as cash-based.
	 */
	fun initEmpty(init: Boolean = true) {
		if (init) setTransports(key = "trainNumber", value = "")
		if (init) setTransportLine(key = "linePrice", value = "")
		if (init) setBreakInfo(key = "bespokeType", value = "1")
		if (init) setBreakInfo(key = "bespokePercent", value = "")
		if (init) setBreakInfo(key = "bespokeCash", value = "")
		if (init) setBreakInfo(key = "breakType", value = "1")
		if (init) setBreakInfo(key = "breakPercent", value = "")
		if (init) setBreakInfo(key = "breakCash", value = "")
		if (init) setIssue(key = "issueWay", value = "1")
		if (init) setIssue(key = "orderDeadline", value = "")
	}

	/**
	 * Stores the two line prices as strings; either key missing from jsonObject makes the read
	 * fail.
	 */
	fun initDataNew(jsonObject: JsonObject) {
		psnLinePrice.value = jsonObject["psnLinePrice"].asString
		psnPreLinePrice.value = jsonObject["psnPreLinePrice"].asString
	}

	/**
	 * Loads a full source into the form and reshapes it for display: address lists become
	 * space-joined strings, fixed times are cut from dates and deductions are flattened.
	 * createEntity depends on these shapes and undoes each change.
	 */
	fun initData(data: JsonObject, serialNumber: String) {
		// Only the first entry of the products array is kept; an empty array makes this call fail.
		val products = data["products"].asJsonArray.get(0).asJsonObject
		val transport = data["transport"].asJsonObject
		val transportLine = data["transportLines"].asJsonObject
		val deductions = data["deductions"].asJsonArray
		val breakInfo = data["breakInfo"].asJsonObject
		val issue = data["issue"].asJsonObject
		val contractAssignVo =
			if (!data["contractAssignVo"].isJsonNull) data["contractAssignVo"].asJsonObject else JsonObject()

		this.products.value = products
		this.transports.value = transport
		var loadAddressNames = ""
		// Joins names with single spaces, for example ["A","B"] becomes "A B"; createAddressNames
		// splits on spaces again, so the list comes back intact only while no name contains a
		// space.
		transportLine["loadAddressName"].asJsonArray.forEachIndexed { index, name ->
			loadAddressNames += (if (index > 0) " " else "") + name.asString
		}
		transportLine.addProperty("loadAddressName", loadAddressNames)
		var unloadAddressNames = ""
		transportLine["unloadAddressName"].asJsonArray.forEachIndexed { index, name ->
			unloadAddressNames += (if (index > 0) " " else "") + name.asString
		}
		transportLine.addProperty("unloadAddressName", unloadAddressNames)
		// The start date loses " 00:00:00" and the end date loses " 23:59:59"; createEntity
		// appends the same suffixes, but only to non-empty values.
		transportLine.addProperty(
			"startTime",
			transportLine.getString("startTime").replace(" 00:00:00", "")
		)
		transportLine.addProperty(
			"endTime",
			transportLine.getString("endTime").replace(" 23:59:59", "")
		)
		this.transportLine.value = transportLine
		this.breakInfo.value = breakInfo
		// Recorded before the suffix is stripped below, because afterwards the date no longer
		// shows which time it had.
		signDeadlineTime = if (issue.getString("signDeadline").endsWith(" 23:00:00")) " 23:00:00" else " 00:00:00"
		issue.addProperty(
			"signDeadline",
			issue.getString("signDeadline").replace(" 00:00:00", "")
				.replace(" 23:00:00", "")
		)
		issue.addProperty("payDeadline", issue.getString("payDeadline").replace(" 00:00:00", ""))
		this.issue.value = issue
		// Entries whose deductionRule is JSON null are skipped. For example, rule 1 with money 50
		// and rule 3 with money 20 and ton 5 give deductionMoney_1 "50", deductionMoney_3 "20",
		// noDeductionTon_3 "5" and deductionRule "1,3".
		var newDeductions = JsonObject()
		var deductionRule = ""
		deductions.forEach {
			if (!it.asJsonObject["deductionRule"].isJsonNull) {
				val dr = it.asJsonObject["deductionRule"].asString
				val dm = it.asJsonObject["deductionMoney"].asString
				var ntt = ""
				deductionRule += (if (deductionRule.isEmpty()) "" else ",") + dr
				// Only rules other than 1 read noDeductionTon. A rule other than 1, 2 or 3 still
				// joins deductionRule but stores no amounts.
				if (dr == "1") newDeductions.addProperty("deductionMoney_1", dm)
				else ntt = it.asJsonObject["noDeductionTon"].asString
				if (dr == "2") {
					newDeductions.addProperty("deductionMoney_2", dm)
					newDeductions.addProperty("noDeductionTon_2", ntt)
				}
				if (dr == "3") {
					newDeductions.addProperty("deductionMoney_3", dm)
					newDeductions.addProperty("noDeductionTon_3", ntt)
				}
			}
		}
		newDeductions.addProperty("deductionRule", deductionRule)
		deduction.value = newDeductions
		this.contractAssignVo.value = contractAssignVo
	}

	/**
	 * Builds the save body with one contractInfo entry. products, transportLine and issue are
	 * deep-copied before editing, so the form keeps its display shapes; transports, breakInfo and
	 * contractAssignVo are added as the objects the LiveData currently holds.
	 */
	fun createEntity(): JsonObject {
		val entity = JsonObject()
		entity.addProperty("psn", psn)
		entity.addProperty("serialNumber", serialNumber)
		val contractInfoVo = JsonArray()
		val contractInfo = JsonObject()
		contractInfoVo.add(contractInfo)
		entity.add("contractInfoVo", contractInfoVo)
		contractInfo.addProperty("transportWay", 1)
		val products = JsonArray()
		val product = JsonParser.parseString(toJsonString(this.products.value)).asJsonObject
		// Same formula as carryNum in dataResult, so the saved count matches the amount the server
		// priced.
		val num =
			((transports.getInt("trainNumber") * (remainProductNum + childNum)) / (remainTrainNum + childTrainNumber)).toString()
				.format2()
		log(num)
		product?.addProperty("num", num)
		products.add(product)
		contractInfo.add("products", products)
		contractInfo.add("contractRouteCitys", JsonArray())
		// Changes the live transports section and notifies its observers before the object is
		// placed in the body.
		setTransports(key = "minCarriers", value = "1")
		contractInfo.add("transport", transports.value)
		val transportLines =
			JsonParser.parseString(toJsonString(this.transportLine.value)).asJsonObject
		// Turns the space-joined display strings back into JSON arrays.
		createAddressNames(transportLines, "loadAddressName")
		createAddressNames(transportLines, "unloadAddressName")
		if (transportLines.has("startTime") && transportLines.getString("startTime").isNotEmpty())
			transportLines.addProperty(
				"startTime",
				"${transportLines.getString("startTime")} 00:00:00"
			)
		if (transportLines.has("endTime") && transportLines.getString("endTime").isNotEmpty())
			transportLines.addProperty("endTime", "${transportLines.getString("endTime")} 23:59:59")
		// The unit text the display added to mileage and timeCost is removed so only the number is
		// sent.
		if (transportLines.has("mileage")) {
			val mileage = transportLines["mileage"].asString
			transportLines.addProperty("mileage", mileage.replace("公里", ""))
		}
		if (transportLines.has("timeCost")) {
			val timeCost = transportLines["timeCost"].asString
			transportLines.addProperty("timeCost", timeCost.replace("小时", ""))
		}
		contractInfo.add("transportLines", transportLines)

		// Any rule value other than "1" or "2", including an unknown one, is filled from the rule
		// 3 keys.
		val deductions = JsonArray()
		val deductionRule = deduction.string("deductionRule")
		deductionRule.split(",").forEachIndexed { index, it ->
			val deductionObj = JsonObject()
			deductionObj.addProperty("deductionRule", it)
			if (it == "1")
				deductionObj.addProperty(
					"deductionMoney",
					deduction.string("deductionMoney_1")
				)
			else if (it == "2") {
				deductionObj.addProperty(
					"deductionMoney",
					deduction.string("deductionMoney_2")
				)
				deductionObj.addProperty("noDeductionTon", deduction.string("noDeductionTon_2"))
			} else {
				deductionObj.addProperty(
					"deductionMoney",
					deduction.string("deductionMoney_3")
				)
				deductionObj.addProperty("noDeductionTon", deduction.string("noDeductionTon_3"))
			}
			deductions.add(deductionObj)
		}
		// "".split(",") yields one empty string, which would build one object in the rule 3
		// branch; an empty rule string therefore sends an empty list.
		if (deductionRule.isEmpty()) contractInfo.add("deductions", JsonArray())
		else contractInfo.add("deductions", deductions)

		contractInfo.add("breakInfo", breakInfo.value)

		// The dates held for display have no time, so the time stripped by initData is added back;
		// signDeadline gets the recorded suffix and payDeadline always gets " 00:00:00".
		val issue = JsonParser.parseString(toJsonString(this.issue.value)).asJsonObject

		issue.addProperty("signDeadline", "${issue.getString("signDeadline")}$signDeadlineTime")
		issue.addProperty("payDeadline", "${issue.getString("payDeadline")} 00:00:00")
		contractInfo.add("issue", issue)
		contractInfo.add("contractAssignVo", contractAssignVo.value)
		log(entity)
		return entity
	}

	/**
	 * Replaces the string under addressName with an array of its space-separated parts; an empty
	 * string becomes an array with one empty entry.
	 */
	private fun createAddressNames(transportLines: JsonObject, addressName: String) {
		val addressNames = JsonArray()
		transportLines.getString(addressName).split(" ").forEach {
			addressNames.add(it)
		}
		transportLines.add(addressName, addressNames)
	}
}
