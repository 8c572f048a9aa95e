/*
 * Drives a form that splits part of a contract into a new transport offer. The form sets the trip
 * count, line price, the two deposit amounts and the order deadline. initViewModel reads the
 * intent extras and calls viewModel.getDetail. Its callback fills the view model, then runs
 * initDetail, init and onCheck in that order. init wires the text watchers and pickers, so no
 * input is handled before the detail arrives. Each watcher writes into the view model's LiveData
 * objects (issue, transportLine, transports, breakInfo). Amounts that depend on others are
 * recomputed through dataResult callbacks. The observers and watchers call onCheck, which shows
 * field errors and enables or greys out the submit button. Save persists the form directly. Submit
 * opens DismantlePreviewActivity. The assignee comes back from AssignActivity through
 * onActivityResult.
 */
package com.company.transport.dismantle

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.common.helper.MMKVHelper
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.FormItem
import com.company.core.component.FormLabel
import com.company.core.component.FormSelect
import com.company.core.component.TitleText
import com.company.core.component.onClick
import com.company.core.component.value
import com.company.core.util.*
import com.company.transport.R
import com.company.transport.component.DialogMultiple
import com.company.transport.component.DialogTimes
import com.company.transport.entity.Inventory
import com.company.transport.product.ProductViewModel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.RoundingMode
import java.text.DecimalFormat

class DismantleActivity : BaseActivity(R.layout.activity_dismantle) {
    companion object {
        /**
         * Set in onResume, so it points at the most recently resumed instance; cleared in onDestroy
         * when it still points at the destroyed one.
         */
        var instance: DismantleActivity? = null
    }

    override fun initViews() {

    }

    override fun onResume() {
        super.onResume()
        instance = this
    }

    override fun onDestroy() {
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    /**
     * Picks whichever of the two identifiers starts with key, and checks serialNumber first.
     * Example: with key "TP_PRODUCT", a serialNumber starting with that prefix is returned even if
     * psn also matches. If neither matches, the result is the empty string, which later code
     * treats as "no number".
     */
    private fun getNumber(serialNumber: String, psn: String, key: String): String {
        var number = ""
        if (serialNumber.startsWith(key)) {
            number = serialNumber
        } else if (psn.startsWith(key)) {
            number = psn
        }
        return number
    }

    /**
     * Single-choice picker whose option values are 1, 2 and 3. It is created in initViewModel and
     * must exist before init calls setValue on it.
     */
    private lateinit var issueWayDialog: DialogMultiple
    lateinit var timesDialog: DialogTimes
    lateinit var viewModel: DismantleViewModel
    lateinit var productViewModel: ProductViewModel
    /**
     * Holds the assignee JSON. It is assigned only in onSave, onSubmit or onActivityResult, so
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var json: JsonObject
    /**
     * Filled by initDetail from transportLine and contractAssignVo. Here it only feeds the
     * read-only summary views.
     */
    var data: Inventory = Inventory()
    /**
     * Starts at 2. It becomes 1 when a loaded assignment has relation 1, or takes the picker's
     * relation value. Choosing an issue way other than 3 sets it back to 2.
     */
    var relation = 2
    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(DismantleViewModel::class.java)
        productViewModel = ViewModelProvider(this).get(ProductViewModel::class.java)
        // An empty stored issue way defaults to "1". Otherwise the stored value is written back
        // unchanged.
        val issueWay = viewModel.issue.string("issueWay")
        if (issueWay.isEmpty()) {
            viewModel.setIssue("issueWay", "1")
        } else {
            viewModel.setIssue("issueWay", issueWay)
        }
        issueWayDialog = DialogMultiple(this,true)
        issueWayDialog.setTitle("发布方式(单选)")
        // Gson's JsonParser parses leniently, so the unquoted keys and labels in this literal are
        // accepted.
        val issueWayList =
            JsonParser.parseString("[{label:公开直摘,value:1},{label:公开团摘,value:2},{label:固定指派,value:3}]").asJsonArray
        issueWayDialog.setOptions(issueWayList, "label", "value")
        // Runs on each pick. value is the option value and label is its display text. Value 3
        // shows the assignee row and locks the trip count. Any other value unlocks the trip count,
        // clears the assignee, sets relation back to 2 and clears the four deposit fields through
        // resetCash.
        issueWayDialog.setCallback { value, label, hasChanged ->
            val oldValue = viewModel.getLabel(viewModel.issue.value ?: JsonObject(), "issueWay")
            // When a previous choice existed and the selection changed, the trip count is wiped
            // from the view and from transports. This happens because the trip count may have been
            // filled by the assignee picker.
            if (hasChanged && oldValue.length > 0) {
                // Leaves the row label and stored issue way untouched when the comparison matches.
                if (value.toString() == oldValue) return@setCallback
                val item_trainNumber = findViewById<FormLabel>(R.id.item_trainNumber)
                item_trainNumber.setContent("")
                viewModel.setTransports("trainNumber", "")
            }
            findViewById<FormItem>(R.id.item_issueWay).content = label
            // An empty value puts the "choose an assignee" error on the assignee row instead of
            // storing anything.
            if (value != "") {
                viewModel.setIssue("issueWay", value.toString(), value.toString())
                findViewById<FormItem>(R.id.item_assign).hideError()
            } else {
                findViewById<FormItem>(R.id.item_assign).showError("请选择指派人或车队")
            }
            findViewById<FormItem>(R.id.item_assign).visibility = if (value == "3") View.VISIBLE else View.GONE
            findViewById<FormLabel>(R.id.item_trainNumber).setCanEditor(value.toString() != "3")
            if (value != "3") {
                findViewById<FormLabel>(R.id.item_trainNumber).setCanEditor(true)
                findViewById<FormItem>(R.id.item_assign).setContent("")
                relation = 2
                resetCash()
            }
        }
        timesDialog = DialogTimes(this)
        // Both extras are required: the !! throws NullPointerException if either is absent.
        val serialNumber = intent.getStringExtra("serialNumber")!!
        val psn = intent.getStringExtra("psn")!!
        // number identifies the product contract and is matched against sub-contracts below.
        // number2 is kept as viewModel.psn.
        val number = getNumber(serialNumber, psn, "TP_PRODUCT")
        val number2 = getNumber(serialNumber, psn, "TP_CONTINUE")
        showLoading()
        // Only issue way 2 passes psn to the detail request; other values send an empty string.
        val isBespoke = intent.getIntExtra("issueWay", 0) == 2
        // Runs once the detail arrives. Every step that reads view model state (initDetail, init,
        // onCheck) waits for this callback.
        viewModel.getDetail(serialNumber, if (isBespoke) psn else "") {
            dismissLoading()
            val contractInfoVo = it.getAsJsonArray("contractInfoVo")
            // Only the first contract entry is used. An empty array makes the index throw.
            val contractInfoVoFirst = contractInfoVo[0].asJsonObject
            //剩余车次保存下来
            viewModel.remainTrainNum = it.getInt("remainTrainNum")
            viewModel.remainProductNum = it.getDouble("remainProductNum")
            viewModel.psn = number2
            // initDataNew runs before initData, and both must finish before initDetail reads
            // transportLine and contractAssignVo.
            viewModel.initDataNew(it)
            viewModel.initData(contractInfoVoFirst, number)
            initDetail()
            // Outside manage mode, the form starts from initEmpty. In manage mode the loaded
            // values stay and init copies them back into the views.
            if (intent.getStringExtra("from") != "manage") {
                viewModel.initEmpty()
            }
            //处理子合同里面剩余车辆和子合同车次
            if (!it["subContractInfoVos"].isJsonNull) {
                for (contractInfoVo in it.getAsJsonArray("subContractInfoVos")) {
                    if (contractInfoVo.asJsonObject.getString("serialNumber") != number) continue
                    val subContractInfoVo =
                        contractInfoVo.asJsonObject.getAsJsonArray("contractInfoVo")[0].asJsonObject
                    viewModel.childTrainNumber = viewModel.initSearch(subContractInfoVo)
                    val products = subContractInfoVo.getAsJsonArray("products")[0].asJsonObject
                    viewModel.childNum = products.getDouble("num")
                    break
                }
            }
            // Only in edit mode does the view model keep the contract number. A new offer is saved
            // with an empty serialNumber.
            if (intent.getBooleanExtra("isEdit", false)) {
                viewModel.serialNumber = number
            } else {
                viewModel.serialNumber = ""
            }
            // init wires the listeners after the data is in place. onCheck then sets the button
            // state for the loaded values.
            init()
            onCheck()
        }

        // Refreshes the three deadline rows on each change of issue. An order deadline ending in
        // "10:00:00" is shown with the hour suffix in place of ":00:00".
        viewModel.issue.observe(this) {
            findViewById<FormItem>(R.id.item_orderDeadline).setContent(it.getString("orderDeadline")
                .replace(":00:00", "时"))
            findViewById<FormItem>(R.id.item_signDeadline)
                .setContent(it.getString("signDeadline"))
            findViewById<FormItem>(R.id.item_payDeadline)
                .setContent(it.getString("payDeadline"))
            onCheck()
        }

        viewModel.transportLine.observe(this) {
            findViewById<FormItem>(R.id.item_tradeTimes_2)
                .setContent(substr(it, "startTime", 0, 10) + "~" + substr(it, "endTime", 0, 10))
            onCheck()
        }

        viewModel.transports.observe(this) {
            onCheck()
        }

        viewModel.breakInfo.observe(this) {
            // The percent inputs are visible only in percent mode, type "2". Mode "1" uses the
            // direct amount inputs.
            findViewById<FormLabel>(R.id.item_bespokePercent).visibility = if (it.getString("bespokeType") == "2") View.VISIBLE else View.GONE
            findViewById<FormLabel>(R.id.item_breakPercent).visibility = if (it.getString("breakType") == "2") View.VISIBLE else View.GONE
            onCheck()
        }
    }

    /**
     * Rebuilds the whole validity state from the view model and the current view values. It shows
     * or hides each field error, colours and enables the submit button, and returns the same flag.
     * The observers, the watchers, onSave, onSubmit and onActivityResult all call it, so it must
     * not have other side effects.
     */
    fun onCheck(): Boolean {
        var enableNext = true
        // Two decimals at most, always rounded down. For example, 12.349 formats as "12.34".
        val df = DecimalFormat("0.##")
        df.roundingMode = RoundingMode.FLOOR
        val trainNumber = viewModel.transports.string("trainNumber")
        if (trainNumber.length > 0) {
            // The allowed range is 1 to remainTrainNum + childTrainNumber. With 5 remaining and 3
            // from the sub-contract, 8 passes, while 9 and 0 fail and disable the button.
            if (trainNumber.toInt() > viewModel.remainTrainNum + viewModel.childTrainNumber || trainNumber.toInt() <= 0) {
                enableNext = false
                findViewById<FormLabel>(R.id.item_trainNumber).showError("邀约车次必须小于剩余车次并且大于0")
            } else {
                findViewById<FormLabel>(R.id.item_trainNumber).hideError()
            }
        } else {
            enableNext = false
            findViewById<FormLabel>(R.id.item_trainNumber).showError("请填写邀约车次")
        }
        // The value named preLinePrice holds linePrice. Its ratio to mileage is checked against
        // 2.5 to 4.
        val preLinePrice = viewModel.transportLine.double("linePrice")
        val mileage = viewModel.transportLine.double("mileage")

        //正常范围是2.5-4
        if (preLinePrice > 0 && mileage > 0) {
            val current = preLinePrice / mileage
            // An out-of-range ratio only shows a warning. It does not set enableNext to false, so
            // the form can still be submitted. Example: mileage 100 gives an allowed line price of
            // 250~400; 500 gives a ratio of 5 and a warning. A missing price or mileage does
            // disable the button.
            if (current < 2.5 || current > 4) {
                findViewById<FormLabel>(R.id.item_linePrice).showError("预估运费单价不在正常范围内，线路单价应在${df.format(mileage * 2.5)}~${df.format(mileage * 4)}之间")
            } else {
                findViewById<FormLabel>(R.id.item_linePrice).hideError()
            }
        } else {
            enableNext = false
        }

        val bespokeType = findViewById<FormSelect>(R.id.item_bespokeType).value
        // In percent mode a value starting with "." disables the button. An empty percent is not
        // flagged here; the empty bespokeCash check further down covers it. Valid percents are 1
        // to 10.
        if (bespokeType == "2") {
            val bespokePercent = viewModel.breakInfo.string("bespokePercent")
            if (!bespokePercent.startsWith(".")) {
                if (bespokePercent.length > 0) {
                    if (bespokePercent.toDouble() < 1 || bespokePercent.toDouble() > 10) {
                        enableNext = false
                        findViewById<FormLabel>(R.id.item_bespokePercent).showError("预约金比例需在1%~10%之间")
                    } else {
                        findViewById<FormLabel>(R.id.item_bespokePercent).hideError()
                    }
                }
            } else {
                enableNext = false
            }
        }

        // The typed amount must lie between the breakInfo bespokeCash and ten times it. With 100
        // stored, 100 to 1000 passes.
        val bespokeCash = viewModel.breakInfo.string("bespokeCash")
        if (findViewById<FormLabel>(R.id.item_bespokeCash_2).value.isNotEmpty()) {
            if (findViewById<FormLabel>(R.id.item_bespokeCash_2).value.toDouble() < bespokeCash.toDouble() || findViewById<FormLabel>(R.id.item_bespokeCash_2).value.toDouble() > bespokeCash.toDouble() * 10) {
                enableNext = false
                findViewById<FormLabel>(R.id.item_bespokeCash_2).showError("预约金比例需在1%~10%之间")
            } else {
                findViewById<FormLabel>(R.id.item_bespokeCash_2).hideError()
            }
        }
        //保证金比例-------------------------------------
        val breakType = findViewById<FormSelect>(R.id.item_breakType).value
        // Same rule as the percent mode above, with a range of 1 to 50.
        if (breakType == "2") {
            val breakPercent = viewModel.breakInfo.string("breakPercent")
            if (!breakPercent.startsWith(".")) {
                if (breakPercent.length > 0) {
                    if (breakPercent.toDouble() < 1 || breakPercent.toDouble() > 50) {
                        enableNext = false
                        findViewById<FormLabel>(R.id.item_breakPercent).showError("保证金比例需在1%~50%之间")
                    } else {
                        findViewById<FormLabel>(R.id.item_breakPercent).hideError()
                    }
                }
            } else {
                enableNext = false
            }
        }

        // The typed amount must lie between the stored breakCash and fifty times it. With 100
        // stored, 100 to 5000 passes.
        val breakCash = viewModel.breakInfo.string("breakCash")
        if (findViewById<FormLabel>(R.id.item_breakCash_2).value.isNotEmpty()) {
            log("---${findViewById<FormLabel>(R.id.item_breakCash_2).value}---${breakCash}---${breakCash.toDouble() * 50}")
            if (findViewById<FormLabel>(R.id.item_breakCash_2).value.toDouble() < breakCash.toDouble() || findViewById<FormLabel>(R.id.item_breakCash_2).value.toDouble() > breakCash.toDouble() * 50) {
                enableNext = false
                findViewById<FormLabel>(R.id.item_breakCash_2).showError("保证金比例需在1%~50%之间")
            } else {
                findViewById<FormLabel>(R.id.item_breakCash_2).hideError()
            }
        }

        //保证金不能小于预约金
        if (findViewById<FormLabel>(R.id.item_breakCash_2).value.isNotEmpty() && findViewById<FormLabel>(R.id.item_bespokeCash_2).value.isNotEmpty()) {
            if(findViewById<FormLabel>(R.id.item_breakCash_2).value.toDouble() <  findViewById<FormLabel>(R.id.item_bespokeCash_2).value.toDouble()) {
                enableNext = false
                findViewById<FormLabel>(R.id.item_breakCash_2).showError("保证金金额必须大于预约金金额")
            }
        }
        // Both amounts must be present in breakInfo, whichever mode produced them.
        val hasBespokeCash = viewModel.breakInfo.string("bespokeCash")
        if (hasBespokeCash == "") {
            enableNext = false
        }
        val hasbreakCash = viewModel.breakInfo.string("breakCash")
        if (hasbreakCash == "") {
            enableNext = false
        }

        // Only the fixed-assignment label, the one for option 3, requires an assignee.
        if (findViewById<FormItem>(R.id.item_issueWay).value == "固定指派") {
            if (findViewById<FormItem>(R.id.item_assign).value.isNotEmpty()) {
                findViewById<FormItem>(R.id.item_assign).hideError()
            } else {
                enableNext = false
                findViewById<FormItem>(R.id.item_assign).showError("请选择指派人或车队")
            }
        }
        // The order deadline has no default, so the button stays disabled until one is picked.
        if (findViewById<FormItem>(R.id.item_orderDeadline).content.isEmpty()) {
            enableNext = false
        }
        // Clickability changes together with the background, so a grey button does not react to
        // taps.
        if(enableNext) {
            findViewById<Button>(R.id.bn_submit).setBackgroundResource(R.drawable.bk_blue_corner4)
            findViewById<Button>(R.id.bn_submit).isClickable = true
        } else {
            findViewById<Button>(R.id.bn_submit).setBackgroundResource(R.drawable.bk_lightgray_corner4)
            findViewById<Button>(R.id.bn_submit).isClickable = false
        }
        return enableNext
    }


    /**
     * Copies the line summary from transportLine into data and shows it. It also seeds
     * psnLinePrice and psnPreLinePrice the first time. It runs once, in the detail callback,
     * before init.
     */
    private fun initDetail() {
        data.linePrice = viewModel.transportLine.getBigDecimal("linePrice")
        data.loadFullAddress = viewModel.transportLine.getString("loadFullAddress")
        data.unloadFullAddress = viewModel.transportLine.getString("unloadFullAddress")
        data.expectCost = viewModel.transportLine.getBigDecimal("expectCost")
        data.startTime = viewModel.transportLine.getString("startTime")
        data.endTime = viewModel.transportLine.getString("endTime")
        data.preLinePrice = viewModel.transportLine.getBigDecimal("preLinePrice")
        data.yuanDun = viewModel.transportLine.getBigDecimal("yuanDun")
        data.wayType = viewModel.contractAssignVo.getString("wayType")
        // Issue way 1 and 2 get their own labels. Every other value, including 3, shows the
        // fixed-assignment label.
        data.issueWay = viewModel.issue.getInt("issueWay")
        if(data.issueWay == 1) {
            findViewById<FormItem>(R.id.item_issueWay).content = "公开直摘"
        } else if(data.issueWay == 2) {
            findViewById<FormItem>(R.id.item_issueWay).content = "公开团摘"
        } else {
            findViewById<FormItem>(R.id.item_issueWay).content = "固定指派"
        }

        val df = DecimalFormat("0.##")
        df.roundingMode = RoundingMode.FLOOR
        // Fixed assignment locks the trip count and the assignee row.
        if (data.issueWay == 3) {
            findViewById<FormLabel>(R.id.item_trainNumber).setCanEditor(false)
            findViewById<FormItem>(R.id.item_assign).setEnableFalse()
        }
        findViewById<TextView>(R.id.tx_loadFullAddress).setText(data.loadFullAddress)
        findViewById<TextView>(R.id.tx_unloadFullAddress).setText(data.unloadFullAddress)

        findViewById<TitleText>(R.id.item_breakCash).setTitle("预估运费")
        // The expected cost switches to units of ten thousand only above 10000. For example, 25000
        // shows as "2.5万元". Exactly 10000 stays "10000元", and so does 10000.9, because toInt
        // truncates it to 10000.
        var priceExpect =  "${df.format(data.expectCost)}元"
        if(data.expectCost.toInt() > 10000) {
            priceExpect = "${df.format(data.expectCost.toDouble()/10000)}万元"
        }
        findViewById<TitleText>(R.id.item_breakCash).setContent(priceExpect)
        // The length guard keeps substring from throwing on short or empty times.
        if (data.startTime.length >= 10 && data.endTime.length >= 10) {
            val timeExpect =  "${data.startTime.substring(0,10)}~${data.endTime.substring(0,10)}"
            findViewById<TitleText>(R.id.item_tradeTimes).setContent(timeExpect)
        }

        findViewById<LinearLayout>(R.id.ly_preLinePrice).visibility = View.VISIBLE
        // "0" marks an unset value. In that case the contract line price becomes the reference,
        // and onSubmit later compares the edited price against it.
        if(viewModel.psnLinePrice.value != "0" ) {
            findViewById<TextView>(R.id.tx_linePrice).setText(viewModel.psnLinePrice.value)
        } else {
            viewModel.psnLinePrice.value = "${data.linePrice}"
            findViewById<TextView>(R.id.tx_linePrice).setText("${data.linePrice}")
        }

        if(viewModel.psnPreLinePrice.value != "0" ) {
            findViewById<TextView>(R.id.tx_preLinePrice).setText(viewModel.psnPreLinePrice.value)
        } else {
            // When preLinePrice is null, yuanDun is shown and stored instead.
            viewModel.psnPreLinePrice.value = "${data.preLinePrice ?: data.yuanDun}"
            findViewById<TextView>(R.id.tx_preLinePrice).setText("${data.preLinePrice ?: data.yuanDun}")
        }
    }

    /**
     * Wires every input of the form and applies the rules that depend on company type and
     * assignment. It also restores stored values in manage mode. It runs after the detail is
     * loaded and relies on issueWayDialog already existing.
     */
    fun init() {
        val mmkvType = MMKVHelper.getMMKVValue("companyType", "")
        // Break mode "2" makes the percent editable and mode "1" makes the amount editable. A real
        // change clears the amount field and the stored percent, so the two never disagree.
        findViewById<FormSelect>(R.id.item_breakType).setCallback { value, label, hasChanged ->
            viewModel.setBreakInfo("breakType",value.toString())
            findViewById<FormLabel>(R.id.item_breakPercent).setCanEditor(value.toString() == "2")
            findViewById<FormLabel>(R.id.item_breakCash_2).setCanEditor(value.toString() == "1")
            if(hasChanged){
                findViewById<FormLabel>(R.id.item_breakCash_2).setContent("")
                findViewById<FormLabel>(R.id.item_breakCash_2).hideError()
                viewModel.setBreakInfo("breakPercent","")
                findViewById<FormLabel>(R.id.item_breakPercent).setContent("", false)
            }
        }
        // Same handling for the bespoke deposit pair.
        findViewById<FormSelect>(R.id.item_bespokeType).setCallback { value, label, hasChanged ->
            viewModel.setBreakInfo("bespokeType",value.toString())
            findViewById<FormLabel>(R.id.item_bespokePercent).setCanEditor(value.toString() == "2")
            findViewById<FormLabel>(R.id.item_bespokeCash_2).setCanEditor(value.toString() == "1")
            if(hasChanged){
                findViewById<FormLabel>(R.id.item_bespokeCash_2).setContent("")
                findViewById<FormLabel>(R.id.item_bespokeCash_2).hideError()
                viewModel.setBreakInfo("bespokePercent","")
                findViewById<FormLabel>(R.id.item_bespokePercent).setContent("", false)
            }
        }

        // The checks run in order: both type codes first, then "003" alone, then "002" alone. Both
        // codes make the issue way selectable, defaulting to "1" when none is stored. "003" alone
        // locks it to 3 with the assignee row shown. "002" alone makes it selectable with a
        // default of "2". A type with neither code changes nothing here.
        if (mmkvType.contains("003") && mmkvType.contains("002")) {
            findViewById<FormItem>(R.id.item_issueWay).setEnableTrue()
            findViewById<FormItem>(R.id.item_issueWay).setContent("公开直摘")
            findViewById<FormItem>(R.id.item_assign).visibility = View.GONE
            if(viewModel.issue.string("issueWay").length>0){
                issueWayDialog.setValue(viewModel.issue.string("issueWay"))
            } else {
                issueWayDialog.setValue("1")
            }
        } else if (mmkvType.contains("003")) {
            findViewById<FormItem>(R.id.item_issueWay).setEnableFalse()
            findViewById<FormItem>(R.id.item_issueWay).setContent("固定指派")
            findViewById<FormItem>(R.id.item_assign).visibility = View.VISIBLE
            issueWayDialog.setValue("3")
            findViewById<FormLabel>(R.id.item_trainNumber).setCanEditor(false)
            findViewById<FormItem>(R.id.item_assign).visibility = View.VISIBLE
        } else if (mmkvType.contains("002")) {
            findViewById<FormItem>(R.id.item_issueWay).setEnableTrue()
            findViewById<FormItem>(R.id.item_issueWay).setContent("公开直摘")
            findViewById<FormItem>(R.id.item_assign).visibility =View.GONE
            if(viewModel.issue.string("issueWay").length>0){
                issueWayDialog.setValue(viewModel.issue.string("issueWay"))
            } else {
                issueWayDialog.setValue("2")
            }
        }
        // A loaded assignment with wayType "1" forces zero deposits through chooseSelf. Any other
        // wayType unlocks and clears the deposit fields.
        if (viewModel.contractAssignVo.value != null && viewModel.contractAssignVo.value!!.isNotEmpty()) {
            val wayType = viewModel.contractAssignVo.getString("wayType")
            if (wayType == "1") {
                chooseSelf()
            } else {
                resetCash()
            }
        }
        findViewById<FormLabel>(R.id.item_bespokePercent).visibility = if (findViewById<FormSelect>(R.id.item_bespokeType).value == "2") View.VISIBLE else View.GONE
        findViewById<FormLabel>(R.id.item_breakPercent).visibility = if (findViewById<FormSelect>(R.id.item_breakType).value == "2") View.VISIBLE else View.GONE
        val df = DecimalFormat("0.##")
        df.roundingMode = RoundingMode.FLOOR

        findViewById<TitleText>(R.id.item_remainTrainNum).setTitle("可拆转数量")
        // These two summary views are reused under new titles: one shows the remaining product
        // quantity and the other the remaining trip count.
        findViewById<TitleText>(R.id.item_remainTrainNum).setContent("${(viewModel.remainProductNum.toFixString().format2())}吨")

        findViewById<TitleText>(R.id.item_bespokeCash).setTitle("可拆车次")
        findViewById<TitleText>(R.id.item_bespokeCash).setContent("${viewModel.remainTrainNum}车")

        // Unit 4 prices per trip, so the unit labels change to match.
        if(viewModel.products.getInt("unit") == 4) {
            findViewById<TextView>(R.id.tx_linePrice_unit).setText("元/车")
            findViewById<TextView>(R.id.tx_preLinePrice_unit).setText("元/车公里")
            findViewById<FormLabel>(R.id.item_linePrice).setLabel("元/车")
        }

        findViewById<FormItem>(R.id.item_issueWay).onClick {
            issueWayDialog.show()
        }

        // Opens the assignee picker with request code 206 and passes the current assignment and
        // transports as JSON text. The result is handled in onActivityResult.
        findViewById<FormItem>(R.id.item_assign).onClick {
            val intent = Intent(this@DismantleActivity, AssignActivity::class.java)
            intent.putExtra("data", "${viewModel.contractAssignVo.value}")
            intent.putExtra("transports", "${viewModel.transports.value}")
            intent.putExtra("remainTrainNum", viewModel.remainTrainNum)
            intent.putExtra("isDismantle", true)
            startActivityForResult(intent, 206)
        }

        // A leading "." is dropped by rewriting the field, so ".5" becomes "5". Otherwise the trip
        // count is stored and checked, and the expected cost is recomputed. For unit 4 the cost is
        // linePrice × trips: 300 × 3 gives 900.0 before format2. Otherwise it is num × linePrice:
        // 20 × 50 gives "1000.0".
        findViewById<FormLabel>(R.id.item_trainNumber).onTextChanged { text ->
            if (!text.startsWith(".")) {
                viewModel.setTransports("trainNumber", text)
                if (text.length > 0) {
                    if (text.toInt() > viewModel.remainTrainNum + viewModel.childTrainNumber || text.toInt() <= 0) {
                        findViewById<FormLabel>(R.id.item_trainNumber).showError("邀约车次必须小于剩余车次并且大于0")
                    } else {
                        findViewById<FormLabel>(R.id.item_trainNumber).hideError()
                    }
                } else {
                    findViewById<FormLabel>(R.id.item_trainNumber).showError("请填写邀约车次")
                }
                val num = viewModel.products.int("num")
                val linePrice = viewModel.transportLine.double("linePrice")
                val count = (num * linePrice)
                if (viewModel.products.int("unit") == 4) {
                    val trainNumber = viewModel.transports.getInt("trainNumber")
                    viewModel.setTransportLine("expectCost", (linePrice * trainNumber).toString().format2())
                } else {
                    viewModel.setTransportLine("expectCost", count.toString())
                }
            } else {
                findViewById<FormLabel>(R.id.item_trainNumber).setContent(text.substring(1),false)
            }
            onCheck()
        }
        // Stores the line price and derives preLinePrice as price per mileage, rounded down to two
        // decimals. For example, 1000 / 300 = 3.333, stored as "3.33". The expected cost is
        // updated only when both num and the product are positive. The refresh key and
        // CashFillCallback then let the deposit amounts be recomputed.
        findViewById<FormLabel>(R.id.item_linePrice).onTextChanged { text ->
            if (!text.startsWith(".")) {
                viewModel.setTransportLine("linePrice", text)
                val preLinePrice = viewModel.transportLine.double("linePrice")
                val mileage = viewModel.transportLine.double("mileage")
                if (preLinePrice > 0 && mileage > 0) {
                    val current = preLinePrice / mileage
                    viewModel.setTransportLine("preLinePrice", df.format(preLinePrice / mileage))
                    if (current < 2.5 || current > 4) {
                        findViewById<FormLabel>(R.id.item_linePrice).showError("预估运费单价不在正常范围内，线路单价应在${df.format(mileage * 2.5)}~${df.format(mileage * 4)}之间")
                    } else {
                        findViewById<FormLabel>(R.id.item_linePrice).hideError()
                    }
                }

                val num = viewModel.products.int("num")
                val linePrice = viewModel.transportLine.double("linePrice")
                val count = (num * linePrice)
                if (num > 0 && count > 0) {
                    if (viewModel.products.int("unit") == 4) {
                        val trainNumber = viewModel.transports.getInt("trainNumber")
                        viewModel.setTransportLine("expectCost",(linePrice * trainNumber).toString().format2())
                    } else {
                        viewModel.setTransportLine("expectCost", count.toString())
                    }
                }
                viewModel.setBreakInfo("refresh","")
                viewModel.dataResult(CashFillCallback(this))
            } else {
                findViewById<FormLabel>(R.id.item_linePrice).setContent(text.substring(1),false)
            }
            onCheck()
        }
        findViewById<FormLabel>(R.id.item_bespokePercent).needChanged = true
        // Percents may not start with "." or "0", so the first character is dropped: "05" becomes
        // "5". A non-empty percent is stored, and BespokeCashCallback derives the amount. This
        // watcher leaves the button state to the observer of breakInfo.
        findViewById<FormLabel>(R.id.item_bespokePercent).onTextChanged { text ->
            if (!text.startsWith(".") && !text.startsWith("0")) {

                if (text.length > 0) {
                    viewModel.setBreakInfo("bespokePercent",text)
                    viewModel.dataResult(BespokeCashCallback(this), type = 0)
                    if (text.toDouble() < 1 || text.toDouble() > 10) {
                        findViewById<FormLabel>(R.id.item_bespokePercent).showError("预约金比例需在1%~10%之间")
                    } else {
                        findViewById<FormLabel>(R.id.item_bespokePercent).hideError()
                    }
                }
            } else {
                findViewById<FormLabel>(R.id.item_bespokePercent).setContent(text.substring(1),false)
            }
        }
        // Typing an amount clears the stored percent, and BespokePercentCallback derives it from
        // the text. Type 0 is used for the bespoke pair here and type 1 for the break pair below.
        findViewById<FormLabel>(R.id.item_bespokeCash_2).onTextChanged { text ->
            if (!text.startsWith(".")) {
                viewModel.setBreakInfo("bespokeCash",text)
                viewModel.setBreakInfo("bespokePercent","")
                viewModel.dataResult(BespokePercentCallback(this, text), type = 0)
            } else {
                findViewById<FormLabel>(R.id.item_bespokeCash_2).setContent(text.substring(1),false)
            }
            onCheck()
        }

        findViewById<FormLabel>(R.id.item_breakPercent).needChanged = true
        // Same handling as the bespoke percent, with a range of 1 to 50. A valid percent also
        // triggers checkCash so that break stays at or above bespoke.
        findViewById<FormLabel>(R.id.item_breakPercent).onTextChanged { text ->
            if (!text.startsWith(".") && !text.startsWith("0")) {
                if (text.length > 0) {
                    viewModel.setBreakInfo("breakPercent",text)
                    viewModel.dataResult(BreakCashCallback(this), type = 1)
                    if (text.toDouble() < 1 || text.toDouble() > 50) {
                        findViewById<FormLabel>(R.id.item_breakPercent).showError("保证金比例需在1%~50%之间")
                    } else {
                        findViewById<FormLabel>(R.id.item_breakPercent).hideError()
                        checkCash()
                    }
                }
            } else {
                findViewById<FormLabel>(R.id.item_breakPercent).setContent(text.substring(1),false)
            }
        }
        findViewById<FormLabel>(R.id.item_breakCash_2).onTextChanged { text ->
            if (!text.startsWith(".")) {
                viewModel.setBreakInfo("breakCash",text)
                viewModel.setBreakInfo("breakPercent","")
                viewModel.dataResult(BreakPercentCallback(this, text), type = 1)
            } else {
                findViewById<FormLabel>(R.id.item_breakCash_2).setContent(text.substring(1),false)
            }
            onCheck()
        }
        // The picker range runs from DateUtil.now with offset 1 to hour 23 of the sign deadline.
        // If that end is not after the start, the dialog does not open.
        findViewById<FormItem>(R.id.item_orderDeadline).onClick {
            timesDialog.setTitle("接单截止时间")
            val minDate = DateUtil.now("yyyy-MM-dd HH", 1)
            val maxDate = viewModel.issue.string("signDeadline") + " 23"
            val minDateLong = DateUtil.date(minDate, "yyyy-MM-dd HH").time
            val maxDateLong = DateUtil.date(maxDate, "yyyy-MM-dd HH").time
            if (maxDateLong <= minDateLong) {
                return@onClick
            }
            timesDialog.initTimes(minDate, maxDate)
            timesDialog.setCallback(OrderDeadlineCallback(this))
            timesDialog.show()
        }
        // Manage mode restores each stored value into its view. The second argument false is
        // passed on each setContent.
        if (intent.getStringExtra("from") == "manage") {
            if (viewModel.issue.string("issueWay") == "1") {
                findViewById<FormItem>(R.id.item_issueWay).setContent("公开直摘")
            } else if (viewModel.issue.string("issueWay") == "2") {
                findViewById<FormItem>(R.id.item_issueWay).setContent("公开团摘")
            } else {
                findViewById<FormItem>(R.id.item_issueWay).setContent("固定指派")
                findViewById<FormItem>(R.id.item_issueWay).setEnableFalse()
                findViewById<FormLabel>(R.id.item_trainNumber).setCanEditor(false)
            }
            findViewById<FormLabel>(R.id.item_trainNumber).setContent(viewModel.transports.string("trainNumber"), false)
            findViewById<FormLabel>(R.id.item_linePrice).setContent(viewModel.transportLine.string("linePrice"), false)
            findViewById<FormSelect>(R.id.item_bespokeType).setValue(viewModel.breakInfo.string("bespokeType"))
            findViewById<FormSelect>(R.id.item_breakType).setValue(viewModel.breakInfo.string("breakType"))
            findViewById<FormLabel>(R.id.item_bespokePercent)
                .setContent(viewModel.breakInfo.string("bespokePercent"), false)
            findViewById<FormLabel>(R.id.item_bespokeCash_2).setContent(viewModel.breakInfo.string("bespokeCash"), false)
            findViewById<FormLabel>(R.id.item_breakPercent)
                .setContent(viewModel.breakInfo.string("breakPercent"), false)
            findViewById<FormLabel>(R.id.item_breakCash_2).setContent(viewModel.breakInfo.string("breakCash"), false)
            // Keeps the first 13 characters of a "yyyy-MM-dd HH:mm:ss" value, up to the hour, and
            // appends the hour suffix.
            findViewById<FormItem>(R.id.item_orderDeadline).setContent(viewModel.issue.string("orderDeadline")
                .substring(0, 13) + "时")
            if(viewModel.contractAssignVo.getInt("agentType") == 1) {
                findViewById<FormItem>(R.id.item_assign).setContent(viewModel.contractAssignVo.getString("agentName"))
            } else {
                findViewById<FormItem>(R.id.item_assign).setContent(viewModel.contractAssignVo.getString("agentName"))
            }
            if(viewModel.contractAssignVo.getInt("relation") == 1) {
                relation = 1
            }
        }
    }

    /**
     * Shows or clears the break-below-bespoke error when both amounts are filled. Unlike onCheck,
     * it does not touch the submit button.
     */
    fun checkCash() {
        if (findViewById<FormLabel>(R.id.item_breakCash_2).value.isNotEmpty() && findViewById<FormLabel>(R.id.item_bespokeCash_2).value.isNotEmpty()) {
            if(findViewById<FormLabel>(R.id.item_breakCash_2).value.toDouble() <  findViewById<FormLabel>(R.id.item_bespokeCash_2).value.toDouble()) {
                findViewById<FormLabel>(R.id.item_breakCash_2).showError("保证金金额必须大于预约金金额")
            } else {
                findViewById<FormLabel>(R.id.item_breakCash_2).hideError()
            }
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    /**
     * Checks the required fields in order and stops at the first missing one with a toast. Only
     * then does it let dataResult finish the computed values before checking and saving.
     */
    @OnClick(id = "bn_save")
    fun onSave() {
        val assign = findViewById<FormItem>(R.id.item_assign).value
        val issueWay = findViewById<FormItem>(R.id.item_issueWay).value
        if (issueWay == "固定指派" && assign.isEmpty()) {
            toast(this@DismantleActivity, "请选择指派车队或个人")
            return
        }

        if (findViewById<FormLabel>(R.id.item_trainNumber).value.isEmpty()) {
            toast(this@DismantleActivity, "请输入邀约车次数")
            return
        }
        if (findViewById<FormLabel>(R.id.item_linePrice).value.isEmpty()) {
            toast(this@DismantleActivity, "请输入线路单价")
            return
        }
        if (findViewById<FormLabel>(R.id.item_bespokeCash_2).value.isEmpty()) {
            toast(this@DismantleActivity, "请输入预约金金额")
            return
        }
        if (findViewById<FormLabel>(R.id.item_breakCash_2).value.isEmpty()) {
            toast(this@DismantleActivity, "请输入保证金金额")
            return
        }
        if (findViewById<FormItem>(R.id.item_orderDeadline).value.isEmpty()) {
            toast(this@DismantleActivity, "请输入接单截止时间")
            return
        }
        viewModel.dataResult( {
            // The assignee (picked in onActivityResult or loaded with the contract) is applied with
            // wayType "2" before the check and the save.
            if (findViewById<FormItem>(R.id.item_issueWay).value == "固定指派") {
                json = viewModel.contractAssignVo.value!!
                json.addProperty("wayType", "2")
                viewModel.setContractAssign(json)
            }
            // Saving happens only if the full check passes. The loading indicator is shown just
            // before viewModel.save.
            if (onCheck()) {
                showLoading()
                viewModel.save(1, SaveResultCallback(this))
            }
        }, true)
    }

    /**
     * Validates first, then lets dataResult finish. It then sends the built entity to the preview
     * with request code 202, together with a tx flag. The flag is "A" if the line price rose above
     * psnLinePrice, "B" if it fell, and "N" if it is equal. For example, a reference of 300 and a
     * price of 320 give "A". A null reference counts as 0.0.
     */
    @OnClick(id = "bn_submit")
    fun onSubmit() {
        if (onCheck()) {
            showLoading()
            viewModel.dataResult({
                dismissLoading()
                val intent = Intent(this@DismantleActivity, DismantlePreviewActivity::class.java)
                if (findViewById<FormItem>(R.id.item_issueWay).value == "固定指派") {
                    json = viewModel.contractAssignVo.value!!
                    json.addProperty("wayType", "2")
                    viewModel.setContractAssign(json)
                }
                intent.putExtra("data", viewModel.createEntity().toString())
                val linePrice = viewModel.transportLine.double("linePrice")
                if (linePrice > viewModel.psnLinePrice.value?.toDouble() ?: 0.0) {
                    intent.putExtra("tx", "A")
                } else if (linePrice < viewModel.psnLinePrice.value?.toDouble() ?: 0.0) {
                    intent.putExtra("tx", "B")
                } else {
                    intent.putExtra("tx", "N")
                }
                startActivityForResult(intent, 202)
            }, true)
        }
    }

    /**
     * Dispatches on resultCode rather than requestCode: 202 closes this screen and 206 applies an
     * assignee. On 206 the entity is stored in MMKV under "data", and relation is taken from it.
     * Type 0 is a single assignee whose number becomes the trip count. Type 1 is a group: its
     * names are joined with commas and followed by the count, for example three names followed by
     * "(3人)". For a group, agentName goes into the trip count field. The JSON then becomes
     * contractAssignVo and onCheck runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 202) {
            finish()
        }
        if (resultCode == 206) {
            //车队、个人选择后返回的内容
            json = JsonParser.parseString(data?.getStringExtra("entity")).asJsonObject
            MMKVHelper.putMMKVValue("data", json.toString())
            relation = json.getInt("relation")
            val type = json.getInt("type")
            if (type == 0) {
                findViewById<FormItem>(R.id.item_assign).setContent(json.getString("name"))
                findViewById<FormLabel>(R.id.item_trainNumber)
                    .setContent(json.getString("number"))
                viewModel.setTransports("trainNumber", json.getString("number"))
            }
            if (type == 1) {
                val names = json.getAsJsonArray("names")
                if (names != null && names.size() > 0) {
                    val append = "${names.getStringAppend(",")}(${names.size()}人)"
                    findViewById<FormLabel>(R.id.item_trainNumber).setContent(json.getString("agentName"))
                    viewModel.setTransports("trainNumber", json.getString("agentName"))
                    findViewById<FormItem>(R.id.item_assign).setContent(append)
                } else {
                    findViewById<FormItem>(R.id.item_assign).setContent("")
                }
            }
            viewModel.setContractAssign(json)
            onCheck()
        }
    }

    /**
     * Forces both deposit modes to percent and locks them. It zeroes all four deposit fields, both
     * in the views and in breakInfo, so the zero amounts pass the non-empty checks in onCheck.
     */
    private fun chooseSelf() {
        findViewById<FormSelect>(R.id.item_bespokeType).setValue("2")
        findViewById<FormSelect>(R.id.item_bespokeType).setEnableFalse()
        findViewById<FormSelect>(R.id.item_breakType).setValue("2")
        findViewById<FormSelect>(R.id.item_breakType).setEnableFalse()
        findViewById<FormLabel>(R.id.item_bespokePercent).setCanEditor(false)
        findViewById<FormLabel>(R.id.item_bespokePercent).hideError()
        findViewById<FormLabel>(R.id.item_bespokePercent).setContent("0",false)
        findViewById<FormLabel>(R.id.item_bespokeCash_2).setCanEditor(false)
        findViewById<FormLabel>(R.id.item_bespokeCash_2).setContent("0",false)
        findViewById<FormLabel>(R.id.item_breakPercent).setCanEditor(false)
        findViewById<FormLabel>(R.id.item_breakPercent).hideError()
        findViewById<FormLabel>(R.id.item_breakPercent).setContent("0",false)
        findViewById<FormLabel>(R.id.item_breakCash_2).setCanEditor(false)
        findViewById<FormLabel>(R.id.item_breakCash_2).setContent("0",false)
        viewModel.setBreakInfo("bespokePercent","0")
        viewModel.setBreakInfo("bespokeCash","0")
        viewModel.setBreakInfo("breakPercent","0")
        viewModel.setBreakInfo("breakCash","0")
    }

    /**
     * Unlocks both mode selects and all four deposit inputs, shows both percent rows and empties
     * the four fields. This reverses the lock applied by chooseSelf.
     */
    private fun resetCash() {
        findViewById<FormSelect>(R.id.item_bespokeType).setEnableTrue()
        findViewById<FormSelect>(R.id.item_breakType).setEnableTrue()
        findViewById<FormLabel>(R.id.item_bespokePercent).setCanEditor(true)
        findViewById<FormLabel>(R.id.item_bespokePercent).visibility =View.VISIBLE
        findViewById<FormLabel>(R.id.item_bespokeCash_2).setCanEditor(true)
        findViewById<FormLabel>(R.id.item_breakPercent).setCanEditor(true)
        findViewById<FormLabel>(R.id.item_breakPercent).visibility =View.VISIBLE
        findViewById<FormLabel>(R.id.item_breakCash_2).setCanEditor(true)
        findViewById<FormLabel>(R.id.item_bespokeCash_2).setContent("",true)
        findViewById<FormLabel>(R.id.item_bespokePercent).setContent("",true)
        findViewById<FormLabel>(R.id.item_breakPercent).setContent("",true)
        findViewById<FormLabel>(R.id.item_breakCash_2).setContent("",true)
    }
}
