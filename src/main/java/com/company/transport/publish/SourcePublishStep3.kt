/*
 * Drives the third step of a publish form: pricing per line, deposit and guarantee amounts,
 * rounding, deduction rules, pound-bill options and how the job is issued. Each edit is written
 * into a SourcePublishViewModel map; the model's LiveData observers refresh the labels and then
 * call back into the activity through onStepInfo. initViewModel must run first, because it stores
 * the view models and builds the dialogs that initValidate and initViews use. initValidate
 * registers the checks for each field, and initViews fills the widgets from the stored maps and
 * wires their edit handlers. Derived values are computed with DoubleUtils to two decimals: the
 * per-kilometre price, the expected total and the per-train amounts.
 */
package com.company.transport.publish

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.company.core.annotation.Id
import com.company.core.component.ConfirmDialog
import com.company.core.component.FormItem
import com.company.core.component.FormLabel
import com.company.core.component.FormSelect
import com.company.core.component.TitleText
import com.company.core.component.Validate
import com.company.core.component.onClick
import com.company.core.util.double_
import com.company.core.util.format2
import com.company.core.util.formatToStringList
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.initViewByID
import com.company.core.util.int_
import com.company.core.util.log
import com.company.core.util.setViewVisible
import com.company.core.util.string
import com.company.transport.R
import com.company.transport.car.CarViewModel
import com.company.transport.city.CityViewModel
import com.company.transport.component.DialogMultiple
import com.company.transport.dismantle.AssignActivity
import com.company.transport.product.ProductViewModel
import com.company.transport.util.DoubleUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * One instance per activity. The constructor takes the SourcePublishActivity, which is also used
 * as the LifecycleOwner for every observer registered in initViewModel.
 */
class SourcePublishStep3(context: SourcePublishActivity) : Validate() {
    @Id
    lateinit var item_poundBill: FormSelect

    @Id
    lateinit var item_linePrice: FormLabel

    @Id
    lateinit var item_preLinePrice: TitleText

    @Id
    lateinit var item_expectCost: TitleText

    @Id
    lateinit var item_bespokeType: FormSelect

    @Id
    lateinit var item_breakType: FormSelect

    @Id
    lateinit var item_bespokePercent: FormLabel

    @Id
    lateinit var item_bespokeCash: FormLabel

    @Id
    lateinit var item_expectBespokeCash: TitleText

    @Id
    lateinit var item_breakPercent: FormLabel

    @Id
    lateinit var item_breakCash: FormLabel

    @Id
    lateinit var item_expectBreakCash: TitleText

    @Id
    lateinit var item_deductionMoney_1: FormLabel

    @Id
    lateinit var item_deductionMoney_2: FormLabel

    @Id
    lateinit var item_deductionMoney_3: FormLabel

    @Id
    lateinit var item_noDeductionTon_2: FormLabel

    @Id
    lateinit var item_noDeductionTon_3: FormLabel

    @Id
    lateinit var item_num: FormLabel

    @Id
    lateinit var item_issueWay: FormItem

    @Id
    lateinit var item_poundBillUpload: FormSelect

    @Id
    lateinit var item_assign: FormItem

    @Id
    lateinit var item_trainNumber: FormLabel

    @Id
    lateinit var item_roundDown: FormItem

    @Id
    lateinit var item_deductionRule: FormItem

    lateinit var carViewModel: CarViewModel
    lateinit var productViewModel: ProductViewModel
    lateinit var cityViewModel: CityViewModel
    lateinit var viewModel: SourcePublishViewModel

    /**
     * The three DialogMultiple fields and confirmDialog are created in initViewModel. Calling
     * initViews or initValidate before it would touch uninitialised lateinit fields.
     */
    private lateinit var issueWayDialog: DialogMultiple
    internal lateinit var deductionRuleDialog: DialogMultiple
    lateinit var confirmDialog: ConfirmDialog
    lateinit var context: SourcePublishActivity
    private lateinit var roundDownDialog: DialogMultiple

    init {
        this.context = context
        // The @Id view fields are never assigned anywhere else in this class, so this binding has
        // to happen here, before any method reads them.
        initViewByID(this, context)
    }

    fun initViewModel(carViewModel: CarViewModel, productViewModel: ProductViewModel, cityViewModel: CityViewModel, viewModel: SourcePublishViewModel) {
        this.carViewModel = carViewModel
        this.productViewModel = productViewModel
        this.cityViewModel = cityViewModel
        this.viewModel = viewModel

        roundDownDialog = DialogMultiple(context, true)
        roundDownDialog.setTitle("抹零方式(单选)")
        // The chosen option's value and label are both stored under roundDown, and the breakInfo
        // observer later redraws the label from them.
        roundDownDialog.setCallback { value, label, _ ->
            viewModel.setBreakInfo("roundDown", value.toString(), label)
        }
        // The options arrive through a callback. If no rounding mode is stored yet, the first
        // option becomes the default and is written back, so the field never stays blank.
        viewModel.getRoundDown { options ->
            roundDownDialog.setOptions(options, "label", "value")
            item_roundDown.setContent(string(viewModel.breakInfo, "roundDownName"))
            if ( string(viewModel.breakInfo, "roundDown").isEmpty()) {
                // 默认选中第一项
                val value = getString(options[0].asJsonObject, "value")
                val label = getString(options[0].asJsonObject, "label")
                roundDownDialog.setValue(value)
                viewModel.setBreakInfo("roundDown", value, label)
            }else{
                roundDownDialog.setValue(string(viewModel.breakInfo, "roundDown"))
            }
        }

        val issueWay = string(viewModel.issue, "issueWay")
        // 发布方式[1-公开直摘,公开团摘,固定指派
        if (issueWay.isNullOrEmpty()){
            viewModel.setIssue("issueWay", "1")
        }else{
            viewModel.setIssue("issueWay", issueWay)
        }

        issueWayDialog = DialogMultiple(context, true)
        issueWayDialog.setTitle("发布方式(单选)")
        // The option values 1, 2 and 3 match the issueWay codes checked in initValidate and
        // initViews. Only 3 shows the assignment row.
        val jsonArray = JsonParser.parseString("[{label:公开直摘,value:1},{label:公开团摘,value:2},{label:固定指派,value:3}]").asJsonArray
        issueWayDialog.setOptions(jsonArray, "label", "value")
        issueWayDialog.setCallback { value, label, pos ->
            item_issueWay.setContent(label)
            viewModel.setIssue("issueWay", value.toString())
            item_assign.setVisibility(if (value == "3") View.VISIBLE else View.GONE)
            // When the user leaves fixed assignment, the assignment data is cleared and the assign
            // row and train-number field become editable again. This undoes the lock that
            // initViews applies when an agent was already chosen.
            if ("3" != value.toString()) {
                viewModel.setContractAssignVo(JsonObject())
                item_assign.setContent("")
                item_assign.setEnableTrue()
                item_trainNumber.setCanEditor(true)
            }
        }
        deductionRuleDialog = DialogMultiple(context)
        deductionRuleDialog.setTitle("扣罚(多选)")
        deductionRuleDialog.setOptions(JsonParser.parseString("[{label:亏吨扣罚,value:2},{label:涨吨扣罚,value:3}]").asJsonArray, "label", "value")
        // The value is a comma-separated list of the selected codes. All three deduction rows are
        // hidden first, then only the listed ones are shown again. For example, "2,3" shows rows 2
        // and 3 and leaves row 1 hidden.
        deductionRuleDialog.setCallback { value, label, pos ->
            setViewVisible(
                View.GONE,
                item_deductionMoney_1.parent as View,
                item_deductionMoney_2.parent as View,
                item_deductionMoney_3.parent as View
            )
            for (s in value.toString().split(",")) {
                when (s) {
                    "1" -> (item_deductionMoney_1.parent as View).setVisibility(View.VISIBLE)
                    "2" -> (item_deductionMoney_2.parent as View).setVisibility(View.VISIBLE)
                    "3" -> (item_deductionMoney_3.parent as View).setVisibility(View.VISIBLE)
                }
            }
            viewModel.setDeduction("deductionRule", value.toString(),label)
        }
        // A single ConfirmDialog is shared by all delete actions. Each remove handler in initViews
        // calls init again with its own callback before show, so the handler that ran last decides
        // what confirm does.
        confirmDialog = ConfirmDialog(context, R.layout.dialog_confirm)
        confirmDialog.init { view ->
            view.findViewById<TextView>(R.id.confirm_title).text = "删除扣罚规则"
            view.findViewById<TextView>(R.id.confirm_content).text = "确认删除该条扣罚规则吗?"
            view.findViewById<TextView>(R.id.cancel_button).text = "取消"
            view.findViewById<TextView>(R.id.confirm_button).text = "确认"
            view.findViewById<View>(R.id.cancel_button).onClick(ConfirmDialogCancel(this))
        }
        // Every observer below ends with onStepInfo(this), so the activity hears about each change
        // to issue, line, deposit or deduction data.
        viewModel.issue.observe(context as LifecycleOwner) {
            context.onStepInfo(this)
        }
        viewModel.transportLine.observe(context as LifecycleOwner) {

            item_preLinePrice.setContentVisible(getString(it, "preLinePrice"), "元/吨公里")
            item_expectCost.setContentVisible(getString(it, "expectCost"), "元")
            context.onStepInfo(this)
        }
        viewModel.breakInfo.observe(context as LifecycleOwner) {
            // The percentage inputs are shown only when their type is 2. Type 1 uses the cash
            // inputs instead, which matches the visible rules in initValidate.
            item_bespokePercent.setVisibility(if (getString(it, "bespokeType") == "2") View.VISIBLE else View.GONE)
            item_breakPercent.setVisibility(if (getString(it, "breakType") == "2") View.VISIBLE else View.GONE)
            item_roundDown.setContent(viewModel.getLabel(it, "roundDown"))

            context.onStepInfo(this)
        }
        viewModel.deduction.observe(context as LifecycleOwner) {
            item_deductionRule.setContent(viewModel.getLabel(it, "deductionRule"))
            context.onStepInfo(this)
        }
        // Unit 1 labels the line price per ton and unit 4 per vehicle. Any other unit leaves the
        // current label in place.
        viewModel.products.observe((context as LifecycleOwner)) {
            if (getString(it, "unit") == "1") {
                item_linePrice.setLabel("元/吨")
            }

            if (getString(it, "unit") == "4") {
                item_linePrice.setLabel("元/车")
            }
            log("-hello--------------" + it)
            val num = int_(viewModel.products, "num")
            // When the product quantity changes, the expected total is recomputed from the stored
            // line price. For example, 50 × 200 gives 10000.00. Zero or negative results are not
            // written.
            if (num > 0) {
                val linePrice = getString(viewModel.transportLine, "linePrice")
                val costPrice = DoubleUtils.multiply(linePrice, num.toString(), 2)
                if (num > 0 && costPrice.toDouble() > 0.0) {
                    viewModel.setTransportLine("expectCost", costPrice)
                    item_expectCost.setEndString("元")
                }
            }
        }
    }

    /**
     * Each add call links a key in a view-model map to a widget. The condition lambdas return an
     * empty string when the value passes and a message when it fails. The visible lambdas are read
     * each time and decide whether the field takes part.
     */
    override fun initValidate() {
        val dec = DecimalFormat("0.##")
        // FLOOR rounding with "0.##" truncates the bounds shown in the message. For example, a
        // mileage of 123.457 gives 2.5 × 123.457 = 308.6425, which is shown as "308.64".
        dec.roundingMode = RoundingMode.FLOOR
        // The check is on preLinePrice, which is linePrice divided by mileage, and it must lie
        // between 2.5 and 4. The message states the same range in line-price terms. For mileage
        // 100, that is 250 to 400.
        this.add("linePrice", viewModel.transportLine, item_linePrice,
            condition = {
                val mileage = double_(viewModel.transportLine, "mileage")
                val p = double_(viewModel.transportLine, "preLinePrice")
                if (p > 4 || p < 2.5) {
                    "预估运费单价不在正常范围内，线路单价应在${dec.format(2.5 * mileage)}~${dec.format(mileage * 4)}之间"
                } else {
                    ""
                }
            }, required = true, strict = false)
        this.add("bespokePercent", viewModel.breakInfo, item_bespokePercent,
            condition = BespokePercentCheck, visible = {
                getInt(viewModel.breakInfo, "bespokeType") == 2
            }, required = true)

        // Applies only to cash-type deposits (bespokeType 1). The total is quantity × line price.
        // For example, 50 × 200 = 10000, so any deposit from 100 to 1000 passes.
        this.add("bespokeCash", viewModel.breakInfo, item_bespokeCash,
            condition = {
                // 预约金金额 必须大于等于预估运费总价的1%，且小于等于预估运费总价10%
                if (it.isNotEmpty()) {
                    val money = it.toDouble()
                    // 总的运费
                    val totalMoney = double_(viewModel.products, "num") * double_(viewModel.transportLine, "linePrice")
                    if (money < totalMoney * 0.01) {
                        "预约金金额不能小于运费总价的1%"
                    } else {
                        if (money > totalMoney * 0.1) {
                            "预约金金额不能大于运费总价的10%"
                        } else {
                            ""
                        }
                    }
                } else {
                    ""
                }
            },
            visible = {
                getInt(viewModel.breakInfo, "bespokeType") == 1
            }, required = true)

        // Applies only when breakType is 2. The guarantee percentage must be between 1 and 50 and
        // must be at least the stored deposit percentage. For example, 20 passes when
        // bespokePercent is 10 but fails when it is 30.
        this.add("breakPercent", viewModel.breakInfo, item_breakPercent,
            condition = {
                if (it.isNotEmpty()) {
                    val d = it.toDouble()
                    if (1 <= d && d <= 50) {
                        if (d >= double_(viewModel.breakInfo, "bespokePercent")) {
                            ""
                        }else{
                            "保证金比例必须大于等于预约金比例"
                        }
                    } else {
                        "保证金比例范围1~50%"
                    }
                } else {
                    ""
                }
            },
            visible = {
                getInt(viewModel.breakInfo, "breakType") == 2
            }, required = true)

        // Applies only when breakType is 1. With a total of 10000, the guarantee must be between
        // 100 and 5000 and must be at least the stored bespokeCash.
        this.add("breakCash", viewModel.breakInfo, item_breakCash,
            condition = {
                if (it.isNotEmpty()) {
                    val money = it.toDouble()
                    // 总的运费
                    val totalMoney = double_(viewModel.products, "num") * double_(viewModel.transportLine, "linePrice")
                    if (money < totalMoney * 0.01) {
                        "保证金金额不能小于运费总价的1%"
                    } else {
                        if (money > totalMoney * 0.5) {
                            "保证金金额不能大于运费总价的50%"
                        } else {
                            if (money >= double_(viewModel.breakInfo, "bespokeCash")) {
                                ""
                            } else {
                                "保证金金额必须大于等于预约金金额"
                            }
                        }
                    }
                } else {
                    ""
                }
            },
            visible = {
                getInt(viewModel.breakInfo, "breakType") == 1
            }, required = true)

        // Each deduction field takes part only while its rule code is in the current deductionRule
        // list. Codes 2 and 3 also bring in their noDeductionTon fields.
        this.add("deductionMoney_1", viewModel.deduction, item_deductionMoney_1,
            visible = deductionCondition("1"))

        this.add("deductionMoney_2", viewModel.deduction, item_deductionMoney_2,
            visible = deductionCondition("2"))

        this.add("noDeductionTon_2", viewModel.deduction, item_noDeductionTon_2,
            visible = deductionCondition("2"))

        this.add("deductionMoney_3", viewModel.deduction, item_deductionMoney_3,
            visible = deductionCondition("3"))

        this.add("noDeductionTon_3", viewModel.deduction, item_noDeductionTon_3,
            visible = deductionCondition("3"))

        // The assigned-party name is required only when issueWay is 3. initViews copies agentName
        // into zhipaiName so that a party already chosen passes this check.
        this.add("zhipaiName", viewModel.contractAssignVo, item_assign,
            condition = AssignRequiredCheck,
            visible = {
                val issueWay = getInt(viewModel.issue, "issueWay")
                if (issueWay == 3) {
                    true
                } else {
                    false
                }
            }, required = true)

    }

    /**
     * Returns a lambda rather than a result, so the rule list is read again on each check. For
     * example, with deductionRule "2,3", the lambda for "2" returns true and the one for "1"
     * returns false.
     */
    private fun deductionCondition(name: String): () -> Boolean {
        return {
            val list = string(viewModel.deduction, "deductionRule").formatToStringList(",")
            list.contains(name)
        }
    }

    fun initViews() {
        var dec = DecimalFormat("0.##")
        dec.roundingMode = RoundingMode.FLOOR
        val bespokeCash = double_(viewModel.breakInfo, "bespokeCash")
        val trainNumber = int_(viewModel.transports, "trainNumber")

        // Only a positive deposit fills the per-train line. With zero or no deposit, the field is
        // left as it is.
        if (bespokeCash > 0) {
            // Per-train amount = bespokeCash / trainNumber, to 2 decimals. For example, 2000 / 8 =
            // 250.00. Later edits recompute it in the dataResult handlers.
            item_expectBespokeCash.setContentVisible(DoubleUtils.divide(bespokeCash.toString(), trainNumber.toString(), 2))
        }

        val breakCash = double_(viewModel.breakInfo, "breakCash")
        // Works the same way as the deposit line. For example, a guarantee of 1500 over 6 trains
        // gives 250.00.
        if (breakCash > 0) {
            item_expectBreakCash.setContentVisible(DoubleUtils.divide(breakCash.toString(), trainNumber.toString(), 2))
        }

        item_issueWay.onClick {
            issueWayDialog.show()
        }
        item_assign.onClick {
            // The current assignment and transport maps are passed as JSON text. The chosen party
            // comes back to the activity under request code 206.
            val intent = Intent(context, AssignActivity::class.java)
            intent.putExtra("data", viewModel.contractAssignVo.value.toString())
            intent.putExtra("transports", viewModel.transports.value.toString())
            context.startActivityForResult(intent, 206)
        }
        item_linePrice.onTextChanged {
            // A leading dot is removed and written back to the field, and this pass then stops.
            // For example, ".5" becomes "5". The same guard opens every numeric handler below.
            if (it.startsWith(".")) {
                val ss = it.substring(1)
                item_linePrice.setContent(ss, false)
                return@onTextChanged
            }
            viewModel.setTransportLine("linePrice", it)

            val linePrice = double_(viewModel.transportLine, "linePrice")
            val mileage = double_(viewModel.transportLine, "mileage")
            // The per-kilometre price is computed only when both values are positive, which avoids
            // dividing by a zero mileage. For example, 300 / 100 gives 3.00.
            if (linePrice > 0 && mileage > 0) {
                val preLinePrice = DoubleUtils.divide(linePrice, mileage, 2)
                viewModel.setTransportLine("preLinePrice", preLinePrice.toString())
            }

            val num = int_(viewModel.products, "num")
            // 预估运费总价
            val costPrice = DoubleUtils.multiply(linePrice.toString(), num.toString(), 2)
            // Uses the same rule as the products observer. A total is stored only when the
            // quantity is positive and the product is above zero.
            if (num > 0 && costPrice.toDouble() > 0.0) {
                viewModel.setTransportLine("expectCost", costPrice)
                item_expectCost.setEndString("元")
            }
            // 更新计算
            viewModel.setBreakInfo("refresh", "")
            viewModel.dataResult(CashFillCallback(this))
        }
        item_roundDown.onClick {
            roundDownDialog.show()
        }


        // If the stored bespokeType label already equals the new value, the handler stops, so
        // choosing the same type again does nothing. Type 2 makes the percentage editable and type
        // 1 makes the cash editable. Switching to type 1 also clears the stored percentage.
        item_bespokeType.setCallback { value, _, clear ->
            if (viewModel.getLabel(viewModel.breakInfo.value ?: JsonObject(), "bespokeType") == value.toString()) {
                return@setCallback
            }
            viewModel.setBreakInfo("bespokeType", value.toString(), value.toString())
            item_bespokePercent.setCanEditor(value.toString() == "2")
            item_bespokeCash.setCanEditor(value.toString() == "1")
            if (clear) {
                item_bespokeCash.setContent("")
            }
            if (value.toString() == "1") {
                viewModel.setBreakInfo("bespokePercent", "")
                item_bespokePercent.setContent("", false)
            }
        }
        item_bespokePercent.onTextChanged {
            if (it.startsWith(".")) {
                val ss = it.substring(1)
                item_bespokePercent.setContent(ss, false)
                return@onTextChanged
            }
            // A percentage edit stores the new value and asks dataResult (type 0) to derive the
            // deposit cash through BespokeCashCallback.
            viewModel.setBreakInfo("bespokePercent", it)
            viewModel.dataResult(BespokeCashCallback(this), type = 0)
            context.onStepInfo(this)
        }
        item_bespokeCash.onTextChanged {
            if (it.startsWith(".")) {
                val ss = it.substring(1)
                item_bespokeCash.setContent(ss, false)
                return@onTextChanged
            }
            viewModel.setBreakInfo("bespokeCash", it)
            // The percentage is cleared before the request is sent, so the percentage derived from
            // the typed cash by BespokePercentCallback replaces the old one instead of competing
            // with it.
            viewModel.setBreakInfo("bespokePercent", "")
            viewModel.dataResult(BespokePercentCallback(this, it), type = 0)
            context.onStepInfo(this)
        }

        // Works like the bespokeType handler but on the guarantee fields. Break edits below pass
        // type 1 to dataResult, and deposit edits pass type 0.
        item_breakType.setCallback { value, _, clear ->
            if (viewModel.getLabel(viewModel.breakInfo.value ?: JsonObject(), "breakType") == value.toString()) {
                return@setCallback
            }
            viewModel.setBreakInfo("breakType", value.toString(), value.toString())
            item_breakPercent.setCanEditor(value.toString() == "2")
            item_breakCash.setCanEditor(value.toString() == "1")
            if (clear) {
                item_breakCash.setContent("")
            }
            if (value.toString() == "1") {
                viewModel.setBreakInfo("breakPercent", "")
                item_breakPercent.setContent("", false)
            }
        }
        item_breakPercent.onTextChanged {
            if (it.startsWith(".")) {
                val ss = it.substring(1)
                item_breakPercent.setContent(ss, false)
                return@onTextChanged
            }
            viewModel.setBreakInfo("breakPercent", it)

            viewModel.dataResult(BreakCashCallback(this), type = 1)
            context.onStepInfo(this)
        }
        item_breakCash.onTextChanged {
            if (it.startsWith(".")) {
                val ss = it.substring(1)
                item_breakCash.setContent(ss, false)
                return@onTextChanged
            }
            viewModel.setBreakInfo("breakCash", it)
            // As with the deposit, the old guarantee percentage is cleared so that the one
            // BreakPercentCallback derives from this cash value takes its place.
            viewModel.setBreakInfo("breakPercent", "")
            viewModel.dataResult(BreakPercentCallback(this, it), type = 1)
            context.onStepInfo(this)
        }

        // isInvoice is set to 1 every time the views are set up. No widget here changes it.
        viewModel.setBreakInfo("isInvoice", "1")
        item_poundBill.setCallback { value, _, _ ->
            viewModel.setTransports("poundBill", value.toString())
        }
        item_poundBillUpload.setCallback { value, _, _ ->
            viewModel.setTransports("poundBillUpload", value.toString())
        }

        item_deductionRule.onClick {
            deductionRuleDialog.show()
        }
        item_deductionMoney_1.onTextChanged {
            if (it.startsWith(".")) {
                val ss = it.substring(1)
                item_deductionMoney_1.setContent(ss, false)
                return@onTextChanged
            }
            // The text is passed through format2 before it is stored. The stored value is the
            // formatted one, not the raw input.
            var money = format2(it)
            viewModel.setDeduction("deductionMoney_1", money)
        }
        item_deductionMoney_2.onTextChanged {
            if (it.startsWith(".")) {
                val ss = it.substring(1)
                item_deductionMoney_2.setContent(ss, false)
                return@onTextChanged
            }
            var money = format2(it)
            viewModel.setDeduction("deductionMoney_2", money)
        }
        item_deductionMoney_3.onTextChanged {
            if (it.startsWith(".")) {
                val ss = it.substring(1)
                item_deductionMoney_3.setContent(ss, false)
                return@onTextChanged
            }
            var money = format2(it)
            viewModel.setDeduction("deductionMoney_3", money)
        }
        item_noDeductionTon_2.onTextChanged {
            if (it.startsWith(".")) {
                val ss = it.substring(1)
                item_noDeductionTon_2.setContent(ss, false)
                return@onTextChanged
            }
            var money = format2(it)
            viewModel.setDeduction("noDeductionTon_2", money)
        }
        item_noDeductionTon_3.onTextChanged {
            if (it.startsWith(".")) {
                val ss = it.substring(1)
                item_noDeductionTon_3.setContent(ss, false)
                return@onTextChanged
            }
            var money = format2(it)
            viewModel.setDeduction("noDeductionTon_3", money)
        }

        // Only deductionMoney_1, noDeductionTon_2 and noDeductionTon_3 get delete actions. Each
        // one points the shared confirm dialog at its own removal callback before showing it.
        item_deductionMoney_1.setRemove {
            confirmDialog.init(RemoveDeduction1Dialog(this))
            confirmDialog.show()
        }
        item_noDeductionTon_2.setRemove {
            confirmDialog.init(RemoveDeduction2Dialog(this))
            confirmDialog.show()
        }
        item_noDeductionTon_3.setRemove {
            confirmDialog.init(RemoveDeduction3Dialog(this))
            confirmDialog.show()
        }
        // 发布方式[1-公开直摘,公开团摘,固定指派
        if (string(viewModel.issue, "issueWay") == "1") {
            item_issueWay.setContent("公开直摘")
        } else {
            if (string(viewModel.issue, "issueWay") == "2") {
                item_issueWay.setContent("公开团摘")
            } else {
                item_issueWay.setContent("固定指派")
            }
        }
        issueWayDialog.setValue(getInt(viewModel.issue, "issueWay").toString())

        // Widgets are filled from the stored maps after their handlers are set. Percentage and
        // cash fields pass false, the same flag the handlers use when they rewrite their own text.
        item_bespokeType.setValue(string(viewModel.breakInfo, "bespokeType"))
        item_breakType.setValue(string(viewModel.breakInfo, "breakType"))

        item_poundBill.setValue(string(viewModel.transports, "poundBill"))
        item_poundBillUpload.setValue(string(viewModel.transports, "poundBillUpload"))
        item_linePrice.setContent(string(viewModel.transportLine, "linePrice"))

        item_bespokePercent.setContent(string(viewModel.breakInfo, "bespokePercent"), false)
        item_bespokeCash.setContent(string(viewModel.breakInfo, "bespokeCash"), false)
        item_breakPercent.setContent(string(viewModel.breakInfo, "breakPercent"), false)
        item_breakCash.setContent(string(viewModel.breakInfo, "breakCash"), false)

        deductionRuleDialog.setValue(string(viewModel.deduction, "deductionRule"))
        item_deductionMoney_1.setContent(string(viewModel.deduction, "deductionMoney_1"))
        item_deductionMoney_2.setContent(string(viewModel.deduction, "deductionMoney_2"))
        item_deductionMoney_3.setContent(string(viewModel.deduction, "deductionMoney_3"))
        item_noDeductionTon_2.setContent(string(viewModel.deduction, "noDeductionTon_2"))
        item_noDeductionTon_3.setContent(string(viewModel.deduction, "noDeductionTon_3"))
        // agentType 1 adds a "(1人)" (one person) suffix to the agent name shown in the assign row.
        if (getString(viewModel.contractAssignVo, "agentType") == "1") {
            item_assign.setContent(string(viewModel.contractAssignVo, "agentName") + "(1人)")
        } else {
            item_assign.setContent(string(viewModel.contractAssignVo, "agentName"))
        }
        // Under fixed assignment with an agent already chosen, the assign row and train number are
        // locked. The name is copied into zhipaiName so that the required-party check passes. The
        // issue-way dialog unlocks both again when the user switches away from code 3.
        if (string(viewModel.issue, "issueWay") == "3") {
            val agentName = string(viewModel.contractAssignVo, "agentName")
            if (agentName.isNotEmpty()) {
                item_assign.setEnableFalse()
                item_trainNumber.setCanEditor(false)
                viewModel.setContractAssignVo("zhipaiName", string(viewModel.contractAssignVo, "agentName"))
            }
        }
    }
}
