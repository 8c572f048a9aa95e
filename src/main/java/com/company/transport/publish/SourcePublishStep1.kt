/*
 * Runs the first page of a freight publish form. It binds form widgets, fills pick dialogs from
 * the car and product view models, and writes each choice into two observable JSON holders on
 * SourcePublishViewModel: products and transports. Observers on those holders redraw the labels
 * and report to the activity through onStepInfo. initViewModel must run before initViews and
 * initValidate, because both use the dialogs and view models it assigns. Text listeners keep
 * quantity, trip count and average cargo in step. Under unit 4 the quantity mirrors the trip
 * count; otherwise average cargo is the quantity divided by trips.
 */
package com.company.transport.publish

import android.view.View
import com.company.common.ext.hideSoftInput
import com.company.core.annotation.Id
import com.company.core.component.Check
import com.company.core.component.FormItem
import com.company.core.component.FormLabel
import com.company.core.component.FormSelect
import com.company.core.component.TitleText
import com.company.core.component.Validate
import com.company.core.component.onClick
import com.company.core.util.double
import com.company.core.util.format2
import com.company.core.util.formatToJsonArray
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.initViewByID
import com.company.core.util.int
import com.company.core.util.string
import com.company.core.util.toFixString
import com.company.core.util.toast
import com.company.transport.car.CarViewModel
import com.company.transport.component.DialogCarCategory
import com.company.transport.component.DialogInput
import com.company.transport.component.DialogMultiple
import com.company.transport.component.DialogSelect
import com.company.transport.entity.toJsonString
import com.company.transport.product.ProductViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * The validation rules added in initValidate read minLoad and maxLoad, so their limits depend on
 * the vehicle variety chosen through the dialog below.
 */
class SourcePublishStep1(var context: SourcePublishActivity) : Validate() {
    @Id
    lateinit var item_productCategory: FormItem

    @Id
    lateinit var item_productName: FormItem

    @Id
    lateinit var item_unit: FormSelect

    @Id
    lateinit var item_num: FormLabel

    @Id
    lateinit var item_averageCargo: FormLabel

    @Id
    lateinit var item_description: FormItem

    @Id
    lateinit var item_vehicleType: FormItem

    @Id
    lateinit var item_vehicleVariety: FormItem

    @Id
    lateinit var item_specialRequire: FormItem

    @Id
    lateinit var item_trainNumber: FormLabel

    @Id
    lateinit var item_bespokeCash: FormLabel

    @Id
    lateinit var item_breakCash: FormLabel

    @Id
    lateinit var item_bespokePercent: FormLabel

    @Id
    lateinit var item_breakPercent: FormLabel

    @Id
    lateinit var item_expectBespokeCash: TitleText

    @Id
    lateinit var item_expectBreakCash: TitleText

    /**
     * Per-vehicle load limits, set only by the vehicle variety dialog callback. While they stay 0,
     * the trip-count listener and the unit callback skip the tonnage range hint.
     */
    private var minLoad = 0f
    private var maxLoad = 0f

    lateinit var viewModel: SourcePublishViewModel
    lateinit var carViewModel: CarViewModel
    lateinit var productViewModel: ProductViewModel

    private lateinit var inputDialog: DialogInput
    private lateinit var productNameDialog: DialogSelect
    private lateinit var vehicleTypeDialog: DialogMultiple
    private lateinit var specialDialog: DialogMultiple
    private lateinit var productCategoryDialog: DialogSelect
    private lateinit var vehicleVarietyDialog: DialogCarCategory

    init {
        // This fills the @Id widget fields from the activity during construction, before any other
        // method can read those lateinit fields.
        initViewByID(this, context)
    }

    /**
     * This creates every dialog and registers its callbacks. It must come before initViews, whose
     * click handlers call show on these dialogs.
     */
    fun initViewModel(
        carViewModel: CarViewModel,
        productViewModel: ProductViewModel,
        viewModel: SourcePublishViewModel
    ) {

        this.carViewModel = carViewModel
        this.productViewModel = productViewModel
        this.viewModel = viewModel

        productCategoryDialog = DialogSelect(context)
        productNameDialog = DialogSelect(context)
        inputDialog = DialogInput(context)
        inputDialog.setMaxLength(50)
        vehicleTypeDialog = DialogMultiple(context)
        specialDialog = DialogMultiple(context)
        vehicleVarietyDialog = DialogCarCategory(context)
        // Stores the chosen load limits and, when trips are set and the unit is tons, shows the
        // tonnage range. Example: trainNumber 3, minLoad 10, maxLoad 15 gives Int times Float
        // values 30.0 and 45.0, shown as the range 30.0~45.0.
        vehicleVarietyDialog.setCallback { value, label, minLoad, maxLoad ->
            this.minLoad = minLoad
            this.maxLoad = maxLoad
            val trainNumber = viewModel.transports.getInt("trainNumber")
            val unit = viewModel.products.getInt("unit")
            if (trainNumber > 0) {
                if (unit == 1) //按吨才提示
                    this.item_num.placeholder = "货品数量范围${trainNumber * minLoad}~${trainNumber * maxLoad}吨"
                else
                    this.item_num.placeholder = "(必填)请输入需要几车"
            }

            viewModel.setTransports("vehicleVariety", value.toString(), label)
            val transports = viewModel.transports
            // The current object is serialized and reparsed into a copy, vehicleVarietyName is
            // added, and the copy is assigned back as the new value. The vehicleType and
            // specialRequire callbacks instead add their name arrays to the current object in
            // place.
            val tempTrans = JsonParser.parseString(transports.value.toJsonString()).asJsonObject
            tempTrans.add("vehicleVarietyName", label.formatToJsonArray(","))
            transports.value = tempTrans
            // The quantity field becomes editable only once check accepts both trainNumber and
            // vehicleVariety; the same gate runs again in the trip-count listener.
            item_num.setCanEditor(check("trainNumber", "vehicleVariety"))
        }
        // The dialog is preselected with the stored vehicleVariety.
        vehicleVarietyDialog.initViewModel(carViewModel, viewModel.transports.string("vehicleVariety"))

        productViewModel.initProductCategory {
            productCategoryDialog.setTitle("货品品类")
            productCategoryDialog.setOptions(it, "label", "value")
            productCategoryDialog.setCallback { value, label ->
                if (viewModel.products.string("productType") != value) {
                    item_productName.content = ""
                    viewModel.setProducts("productName", "")
                }
                viewModel.setProducts("productType", value.toString(), label)
                // Reloads the product-name dialog options for the new category.
                onProductTypeChanged(value.toString())
            }
            // Preselects the stored category once the options arrive.
            productCategoryDialog.setValue(viewModel.products.string("productType"))
        }

        viewModel.products.observe(context) {
            item_productCategory.content = viewModel.getLabel(it, "productType")
            item_productName.content = viewModel.getLabel(it, "productName")
            item_description.content = it.getString("description")
            context.onStepInfo(this)
        }

        carViewModel.intCarType {
            vehicleTypeDialog.setTitle("车辆类型(多选)")
            vehicleTypeDialog.setOptions(it, "label", "value")
            vehicleTypeDialog.setCallback { value, label, checked ->
                viewModel.setTransports("vehicleType", value.toString(), label)
                val value1 = viewModel.transports.value
                // The safe call skips adding the name array while transports has no value.
                value1?.add("vehicleTypeName", label.formatToJsonArray(","))
            }
            vehicleTypeDialog.setValue(viewModel.transports.string("vehicleType"))
        }

        viewModel.transports.observe(context) {
            item_vehicleType.content = viewModel.getLabel(it, "vehicleType")
            item_vehicleVariety.content = viewModel.getLabel(it, "vehicleVariety")
            item_specialRequire.content = viewModel.getLabel(it, "specialRequire")
            context.onStepInfo(this)
        }


        carViewModel.initSpecial {
            specialDialog.setTitle("特殊要求(多选)")
            specialDialog.setOptions(it, "label", "value")
            specialDialog.setCallback { value, label, checked ->
                viewModel.setTransports("specialRequire", value.toString(), label)
                // The comma split never yields an empty array: an empty label becomes a
                // one-element array holding "".
                val split = label.split(",")
                val jsonArr = JsonArray()
                split.forEach { s ->
                    jsonArr.add(s)
                }
                val value1 = viewModel.transports.value
                value1?.add("specialRequireName", jsonArr)
            }
            specialDialog.setValue(viewModel.transports.string("specialRequire"))
        }

    }

    /**
     * Call only after initViewModel. It wires every click and text listener, then restores the
     * saved values into the widgets at the end.
     */
    fun initViews() {
        item_trainNumber.setMax(9999)
        item_num.setMax(999999)
        // Quantity starts read-only until trip count and vehicle variety both pass check.
        item_num.setCanEditor(false)
        item_productCategory.onClick {
            productCategoryDialog.show()
        }

        item_productName.onClick {
            // Product-name options exist only after a category is chosen (onProductTypeChanged),
            // so this click is blocked while the category is empty.
            if (item_productCategory.content.isNullOrEmpty()) context.toast("请先选择货品品类")
            else
                productNameDialog.show()
        }

        item_unit.setCallback callback@{ value, label, checked ->
            if (checked) {
                if (viewModel.getLabel(viewModel.products.value ?: JsonObject(), "unit") == value.toString()) return@callback
                // Moving to unit 1 clears average cargo, and moving to unit 4 clears the trip
                // count. Quantity is cleared in either case, because its meaning changes between
                // tons and vehicles.
                if (value == "1")
                    item_averageCargo.setContent("").also { viewModel.setTransports("averageCargo", "") }
                else if (value == "4")
                    item_trainNumber.setContent("").also { viewModel.setTransports("trainNumber", "") }

                this.item_num.setContent("").also { viewModel.setTransports("num", "") }
            }
            // Passing the value as the label too is what makes the comparison above work.
            viewModel.setProducts("unit", value.toString(), value.toString())
            when (value.toString()) {
                "4" -> {
                    this.item_averageCargo.visibility = View.VISIBLE
                    this.item_num.setLabel("车")
                }
                "1" -> {
                    this.item_averageCargo.visibility = View.GONE
                    this.item_num.setLabel("吨")
                }
            }

            if (value.toString() == "4")
                this.item_num.placeholder = "(必填)请输入需要几车"
            else {
                // Under tons, the range hint needs both a trip count and a known minLoad;
                // otherwise the generic required-quantity placeholder is shown.
                val trainNumber = viewModel.transports.getInt("trainNumber")
                if (trainNumber > 0 && minLoad > 0)
                    this.item_num.placeholder = "货品数量范围${trainNumber * minLoad}~${trainNumber * maxLoad}吨"
                else
                    this.item_num.placeholder = "(必填)请输入货品数量"
            }

            // Rechecks the form after the unit and visibility changes.
            checkNotError()
        }

        item_description.onClick {
            inputDialog.setTitle("货品描述")
            inputDialog.setPlaceholder("请输入货品描述")
            // The callback is registered again on each click. It saves the text and hides the
            // keyboard.
            inputDialog.setCallback {
                viewModel.setProducts("description", it.toString())
                inputDialog.dialog.view.hideSoftInput()
            }
            inputDialog.show()
        }

        item_vehicleType.onClick {
            vehicleTypeDialog.show()
        }

        item_vehicleVariety.onClick {
            vehicleVarietyDialog.show()
        }

        item_averageCargo.onTextChanged {
            // A leading dot is never stored: the field is rewritten without it, so ".5" becomes
            // "5".
            if (!it.startsWith(".")) {
                viewModel.setTransports("averageCargo", it)
            } else item_averageCargo.setContent(it.substring(1), false)
        }

        item_trainNumber.onTextChanged {
            if (!it.startsWith(".")) {
                viewModel.setTransports("trainNumber", it)
                if (it != "") {
                    // The "." check above does not cover other non-digit text, which is treated
                    // as 0 here.
                    val num = it.toIntOrNull() ?: 0
                    val unit = viewModel.products.getInt("unit")
                    if (num > 0 && minLoad > 0 && maxLoad > 0) {
                        if (unit == 1) //按吨才提示
                            this.item_num.placeholder = "货品数量范围${num * minLoad}~${num * maxLoad}吨"
                        else
                            this.item_num.placeholder = "(必填)请输入需要几车"
                    }
                    item_num.setCanEditor(check("trainNumber", "vehicleVariety"))
                }
                // Under unit 4, the trip count and the quantity are the same number. The
                // inequality guard stops this listener and the quantity listener from writing each
                // other back and forth.
                if (viewModel.products.getInt("unit") == 4) {
                    if (item_num.value != it) {
                        item_num.setContent(it, false)
                        viewModel.setProducts("num", it)
                    }
                } else {
                    val double = viewModel.products.double("num")
                    try {
                        if (double > 0 && it.toDouble() > 0) {
                            viewModel.setTransports("averageCargo", format2((double / it.toDouble()).toString()))
                        }
                    } catch (e: Exception) {
                    }
                }
            } else
                item_trainNumber.setContent(it.substring(1), false)
        }

        item_num.onTextChanged {
            if (!it.startsWith(".")) {
                viewModel.setProducts("num", it)
                // This mirrors the trip-count listener. Under unit 4 the quantity is copied into
                // trainNumber, with the same guard against writing back and forth.
                if (viewModel.products.getInt("unit") == 4) {
                    if (item_trainNumber.value != it) {
                        item_trainNumber.setContent(it, false)
                        viewModel.setTransports("trainNumber", it)
                    }
                } else {
                    // Under tons, average cargo is the quantity divided by the stored trip count.
                    // It is skipped when trips are 0 or the text doesn't parse.
                    val trainNumber = viewModel.transports.double("trainNumber")
                    if (trainNumber > 0) {
                        try {
                            if (it.toDouble() > 0) {
                                viewModel.setTransports(
                                    "averageCargo",
                                    format2((it.toDouble() / trainNumber).toString())
                                )
                            }
                        } catch (e: Exception) {
                        }
                    }
                }

                // Two-decimal format that truncates instead of rounding. Example: 1000 / 3 is
                // shown as 333.33.
                val decimalFormat = DecimalFormat("0.##")
                decimalFormat.roundingMode = RoundingMode.FLOOR

                // The callback fills the bespoke and break cash fields from the object it
                // receives. The per-trip amounts appear only when trainNumber is above 0, which
                // avoids dividing by zero.
                viewModel.dataResult({
                    val bespokeCash = it.getDouble("bespokeCash")
                    val trainNumber = viewModel.transports.int("trainNumber")
                    item_bespokeCash.setContent(it.getString("bespokeCash"), false)
                    if (trainNumber > 0)
                        item_expectBespokeCash.setContentVisible(
                            decimalFormat.format(bespokeCash / trainNumber),
                            "元"
                        )


                    val breakCash = it.getDouble("breakCash")
                    item_breakCash.setContent(it.getString("breakCash"), false)
                    if (trainNumber > 0)
                        item_expectBreakCash.setContentVisible(
                            decimalFormat.format(breakCash / trainNumber),
                            "元"
                        )
                })
            } else item_num.setContent(it.substring(1), false)
        }

        item_specialRequire.onClick {
            specialDialog.show()
        }

        // Restores the saved products and transports values into the widgets. The quantity passes
        // through toFixString before it is shown.
        item_unit.setValue(viewModel.products.string("unit"))
        item_description.content = viewModel.products.string("description")
        inputDialog.setValue(viewModel.products.string("description"))
        item_trainNumber.setContent(viewModel.transports.string("trainNumber"))
        item_num.setContent(viewModel.products.string("num").toFixString())
        item_averageCargo.setContent(viewModel.transports.string("averageCargo"))
    }

    /**
     * Loads the product names for one category into the name dialog and preselects the stored
     * name.
     */
    fun onProductTypeChanged(type: String) {
        productViewModel.initProducts(type) {
            productNameDialog.setTitle("货品名称")
            productNameDialog.setOptions(it, "label", "value")
            productNameDialog.setCallback { value, label ->
                if (label == "其他") {
                    item_description.setPlaceholder("(必填)请输入货品描述")
                } else {
                    item_description.setPlaceholder("(不必填)请输入货品描述")
                }
                viewModel.setProducts("productName", value.toString(), label)
            }
            productNameDialog.setValue(viewModel.products.string("productName"))
        }
    }

    /**
     * Each rule is keyed by a field of the products or transports object and tied to its widget. A
     * condition lambda returns "" to pass or an error message to show.
     */
    override fun initValidate() {
        add("productType", viewModel.products, item_productCategory as Check)
        add("productName", viewModel.products, item_productName as Check)
        // The quantity rule is visible only under unit 1. It bounds the quantity by trips times
        // the load limits. Example: 2 trips, minLoad 10, maxLoad 15 gives the range 20.0~30.0, so
        // 35 is rejected.
        add("num", viewModel.products, item_num, condition = { value ->
            if (viewModel.products.getString("unit") == "1") {
                val trainNum = viewModel.transports.getInt("trainNumber")
                val minNum = trainNum * minLoad
                val maxNum = trainNum * maxLoad
                if (value.startsWith(".")) {
                    return@add "请输入正确的数字"
                }
                if (value.isNotEmpty()) {
                    val toDouble = value.toDouble()
                    if (toDouble < minNum || toDouble > maxNum)
                        return@add "您所输入的邀约车次预计载货量为$minNum~${maxNum}吨，请为实际承运准备好充足货品数量"
                }
            }
            return@add ""
        }, visible = { viewModel.products.getInt("unit") == 1 }, required = true)
        // Average cargo is checked only under unit 4, and its range test applies only while the
        // stored quantity is above 0.
        add("averageCargo", viewModel.transports, item_averageCargo, { value ->
            val num = viewModel.products.double("num")
            if (value.isNotEmpty()) {
                val toDouble = value.toDouble()
                if (num > 0 && (toDouble < minLoad || toDouble > maxLoad))
                    return@add "最低载货量范围为$minLoad~$maxLoad"
            }
            return@add ""
        }, visible = { viewModel.products.getString("unit") == "4" }, required = true)
        // The description is validated only when the chosen product name's label is 其他.
        add("description", viewModel.products, item_description, visible = {
            viewModel.getLabel(viewModel.products.value!!, "productName") == "其他"
        })
        add("vehicleType", viewModel.transports, item_vehicleType)
        add("vehicleVariety", viewModel.transports, item_vehicleVariety)
        // The trip count must be a whole number above 0. For example, "0" gives the
        // greater-than-zero message, "2.5" gives the whole-number message, and empty text passes
        // this condition.
        add("trainNumber", viewModel.transports, item_trainNumber, { value ->
            if (value.isNotEmpty()) {
                if (!value.contains("."))
                    return@add if (value.toInt() > 0)
                        ""
                    else
                        "邀约车次必须大于0"
                else
                    return@add "请输入整数数字"
            }
            return@add ""
        })
    }
}
