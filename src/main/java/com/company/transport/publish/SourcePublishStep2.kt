/*
 * Runs the second step of publishing a transport source, covering the load and unload points,
 * contacts, cost flags and the deadline chain. It links form views to the view model's JSON
 * objects in both directions and registers the rules that check them. The init block looks up the
 * @Id views. initViewModel must run before initValidate or initViews, because both read the
 * lateinit viewModel and the click handlers use timesDialog. User edits go into the view model
 * through setTransportLine, setIssue and the linkman setters, the observers redraw the views from
 * it, and most changes end with context.onStepInfo(this).
 */
package com.company.transport.publish

import android.content.Intent
import android.view.View
import com.company.core.annotation.Id
import com.company.core.component.FormCustom
import com.company.core.component.FormItem
import com.company.core.component.FormLabel
import com.company.core.component.FormRadio
import com.company.core.component.FormSelect
import com.company.core.component.TitleText
import com.company.core.component.Validate
import com.company.core.component.onClick
import com.company.core.util.DateUtil
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.has
import com.company.core.util.initViewByID
import com.company.core.util.int
import com.company.core.util.length
import com.company.core.util.replaces
import com.company.core.util.string
import com.company.transport.car.CarViewModel
import com.company.transport.city.CityActivity
import com.company.transport.city.CityViewModel
import com.company.transport.city.PositionActivity
import com.company.transport.component.DialogTimes
import com.company.transport.product.ProductViewModel
import com.company.transport.util.DoubleUtils
import com.google.gson.JsonObject
import java.util.Date

/**
 * context is the host used for view lookup, as the observers' lifecycle owner and for
 * startActivityForResult, and it receives the onStepInfo and checkLocation calls.
 */
class SourcePublishStep2(var context: SourcePublishActivity) : Validate() {

    @Id
    lateinit var item_timeCost: TitleText

    @Id
    lateinit var item_loadAddress_person_name: FormItem

    @Id
    lateinit var item_loadAddress_person_phone: FormItem

    @Id
    lateinit var item_unloadAddress_person_name: FormItem

    @Id
    lateinit var item_unloadAddress_person_phone: FormItem

    @Id
    lateinit var item_orderDeadline: FormItem

    @Id
    lateinit var item_payDeadline: FormItem

    @Id
    lateinit var item_signDeadline: FormItem

    @Id
    lateinit var item_tradeTimes: FormItem

    @Id
    lateinit var item_unloadFullAddress: FormItem

    @Id
    lateinit var item_unloadCostHas: FormRadio

    @Id
    lateinit var item_unloadCost: FormLabel

    @Id
    lateinit var item_loadCostHas: FormRadio

    @Id
    lateinit var item_loadCost: FormLabel

    @Id
    lateinit var item_loadFullAddress: FormItem

    @Id
    lateinit var item_loadAddress: FormCustom

    @Id
    lateinit var item_unloadAddress: FormCustom

    @Id
    lateinit var item_mileage: TitleText

    @Id
    lateinit var item_transportType: FormSelect

    /**
     * Holds every value this step reads and writes: transportLine, issue, loadLinkmans and
     * unLoadLinkmans.
     */
    lateinit var viewModel: SourcePublishViewModel

    lateinit var carViewModel: CarViewModel
    lateinit var productViewModel: ProductViewModel
    lateinit var cityViewModel: CityViewModel


    /**
     * A single dialog serves every date picker, so each opener sets its own title, callback, time
     * mode and range before calling show.
     */
    private lateinit var timesDialog: DialogTimes

    init {
        initViewByID(this, context)
    }

    /**
     * Each add ties a key in one of the view model's objects to a view, optionally with a
     * validator and a condition. A validator returns "" when the value passes and an error message
     * otherwise.
     */
    override fun initValidate() {

        add(
            "name_load_link_man",
            viewModel.loadLinkmans,
            item_loadAddress_person_name,
            fun(value: String): String {
                // The value is trimmed first, so a name made only of spaces is rejected.
                return if (value.trim().isNotEmpty()) {
                    ""
                } else {
                    "装货地联系人不能为空"
                }
            }, null, true)

        add(
            "phone_load_link_man",
            viewModel.loadLinkmans,
            item_loadAddress_person_phone,
            fun(value: String): String {
                // Only emptiness and an exact length of 11 are checked. The value is not trimmed
                // or checked for digits, so any 11 characters pass.
                return if (value.isEmpty()) {
                    "装货地联系人电话不能为空"
                } else if (value.length != 11) {
                    "请输入正确的手机号"
                } else {
                    ""
                }
            }, null, true)

        add(
            "name",
            viewModel.unLoadLinkmans,
            item_unloadAddress_person_name,
            fun(value: String): String {
                return if (value.trim().isNotEmpty()) {
                    ""
                } else {
                    "卸货地联系人不能为空"
                }
            }, null, true)

        add(
            "phone",
            viewModel.unLoadLinkmans,
            item_unloadAddress_person_phone,
            fun(value: String): String {
                return if (value.isEmpty()) {
                    "卸货地联系人电话不能为空"
                } else if (value.length != 11) {
                    "请输入正确的手机号"
                } else {
                    ""
                }
            }, null, true)

        add(
            "loadAddress",
            viewModel.transportLine,
            item_loadAddress
        )

        add(
            "unloadAddress",
            viewModel.transportLine,
            item_unloadAddress
        )

        add(
            "loadLatitudeLongitude",
            viewModel.transportLine,
            item_loadFullAddress,
            fun(value: String): String {
                // Square brackets are stripped before the length test, so "[]" fails while any
                // bracketed content passes.
                return if (value.replaces(arrayOf("[", "]"), "").length > 0) {
                    ""
                } else {
                    "请正确填写定位地址"
                }
            },
            fun(): Boolean {
                // This check runs only once a full address has been typed. An empty address skips
                // the coordinate check.
                return viewModel.transportLine.string("loadFullAddress").length > 0
            }, true)
        add(
            "unloadLatitudeLongitude",
            viewModel.transportLine,
            item_unloadFullAddress,
            fun(value: String): String {
                return if (value.replaces(arrayOf("[", "]"), "").length > 0) {
                    ""
                } else {
                    "请正确填写定位地址"
                }
            },
            fun(): Boolean {
                return viewModel.transportLine.string("unloadFullAddress").length > 0

            }, true)

        add(
            "startTime",
            viewModel.transportLine,
            item_tradeTimes
        )

        add(
            "endTime",
            viewModel.transportLine,
            item_tradeTimes
        )

        add(
            "loadAddressName",
            viewModel.transportLine,
            item_loadAddress
        )

        add(
            "unloadAddressName",
            viewModel.transportLine,
            item_unloadAddress
        )

        add(
            "unloadCost",
            viewModel.transportLine,
            item_unloadCost,
            condition = fun(): Boolean {
                // The cost is required only while the flag reads as 1. The radio callback in
                // initViews writes "1" or clears the flag to "".
                return viewModel.transportLine.getInt("unloadCostHas") == 1
            })

        add(
            "loadCost",
            viewModel.transportLine,
            item_loadCost,
            condition = fun(): Boolean {
                return viewModel.transportLine.getInt("loadCostHas") == 1
            })


        add(
            "orderDeadline",
            viewModel.issue,
            item_orderDeadline,
            fun(value: String): String {
                // The value is parsed with its time of day and compared in milliseconds against
                // the current clock, so a deadline earlier today is rejected.
                return if (value.isEmpty()) {
                    "接单截止时间不能为空"
                } else if (DateUtil.date(value, "yyyy-MM-dd HH:mm:ss").time < Date().time) {
                    "接单截止时间不能小于当前时间"
                } else
                    ""
            }, null, true)

        add(
            "signDeadline",
            viewModel.issue,
            item_signDeadline,
            fun(value: String): String {
                return if (value.isEmpty()) {
                    "签约时间不能为空"
                } else {
                    // If no order deadline has been set yet, any non-empty sign date passes.
                    val orderDeadline = viewModel.issue.getString("orderDeadline")

                    // Both dates are parsed with the day-only pattern, so the sign day must be
                    // strictly later. For example, an order deadline on day 5 at 10:00 allows a
                    // sign date of day 6 but not day 5.
                    if (orderDeadline.isEmpty()) {
                        ""
                    } else if(DateUtil.date(value, "yyyy-MM-dd").time > DateUtil.date(orderDeadline, "yyyy-MM-dd").time) {
                        ""
                    }else{
                        "签约时间需大于接单截止时间"
                    }
                }
            }, null, true)

        add(
            "startTime",
            viewModel.transportLine,
            item_tradeTimes,
            fun(value: String): String {
                // The start time must fall on a later day than the sign deadline. Its order
                // relative to the end time is checked by the endTime validator below.
                return if (value.isEmpty()) {
                    "运输开始时间不能为空"
                } else {
                    // Start must be a strictly later day than the sign deadline. An empty sign
                    // deadline makes any start pass.
                    val signDeadline = viewModel.issue.getString("signDeadline")
                    if (signDeadline.isEmpty()) {
                        ""
                    } else if(DateUtil.date(value, "yyyy-MM-dd").time > DateUtil.date(signDeadline, "yyyy-MM-dd").time) {
                        ""
                    }else{
                        "运输开始时间需大于签约时间"
                    }
                }
            }, null, true)

        add(
            "endTime",
            viewModel.transportLine,
            item_tradeTimes,
            fun(value: String): String {
                return if (value.isEmpty()) {
                    "运输结束时间不能为空"
                } else {
                    val signDeadline = viewModel.issue.getString("signDeadline")
                    val startTime = viewModel.transportLine.getString("startTime")
                    // Equal days pass here, so a one-day trip with start and end on the same day
                    // is valid. End is then required to be strictly after the sign deadline, which
                    // gives the chain order < sign < start ≤ end < pay.
                    if (startTime.isNotEmpty() && DateUtil.date(value, "yyyy-MM-dd").time < DateUtil.date(startTime, "yyyy-MM-dd").time) {
                        "运输结束时间不能小于运输开始时间"
                    } else if (signDeadline.isEmpty()) {
                        ""
                    } else if(DateUtil.date(value, "yyyy-MM-dd").time > DateUtil.date(signDeadline, "yyyy-MM-dd").time) {
                        ""
                    }else{
                        "运输结束时间需大于签约时间"
                    }
                }
            }, null, true)

        add(
            "payDeadline",
            viewModel.issue,
            item_payDeadline,
            fun(value: String): String {
                return if (value.isEmpty()) {
                    "支付时间不能为空"
                } else {
                    val endTime = viewModel.transportLine.getString("endTime")

                    // Pay must be a strictly later day than the transport end. An empty end time
                    // lets any pay date pass.
                    if (endTime.isEmpty()) {
                        ""
                    } else if(DateUtil.date(value, "yyyy-MM-dd").time > DateUtil.date(endTime, "yyyy-MM-dd").time) {
                        ""
                    }else{
                        "支付时间需大于运输结束时间"
                    }
                }
            }, null, true)
    }


    /**
     * Stores the view models, creates the shared dialog and subscribes both observers. Until this
     * runs, the lateinit fields used by initValidate and initViews are unset.
     */
    fun initViewModel(
        carViewModel: CarViewModel,
        productViewModel: ProductViewModel,
        cityViewModel: CityViewModel,
        viewModel: SourcePublishViewModel
    ) {
        this.carViewModel = carViewModel
        this.productViewModel = productViewModel
        this.cityViewModel = cityViewModel
        this.viewModel = viewModel
        this.timesDialog = DialogTimes(context)

        viewModel.transportLine.observe(context) {

            // The label is taken from the current value, or from an empty object when there is
            // none, and is compared to "1" below.
            val transportType = viewModel.getLabel(viewModel.transportLine.value ?: JsonObject(), "transportType")

            item_loadAddress.setContent(it.getString("loadAddressName"))
            item_unloadAddress.setContent(it.getString("unloadAddressName"))

            // When mileage is present and the label is "1", mileage and time cost are shown
            // multiplied by 2 through DoubleUtils.multiply. For example, mileage 120 is shown as
            // 240. Otherwise the raw strings are shown.
            if (it.getString("mileage").length > 0 && transportType == "1") {
                item_mileage.setContentVisible(DoubleUtils.multiply(it.getString("mileage"), "2", 2), "公里")
                item_timeCost.setContentVisible(DoubleUtils.multiply(it.getString("timeCost"), "2", 2), "小时")

            } else {
                item_mileage.setContentVisible(it.getString("mileage"), "公里")
                item_timeCost.setContentVisible(it.getString("timeCost"), "小时")
            }

            // Both times must have at least 10 characters before substring(0, 10) is applied. This
            // guard keeps substring from throwing on short or empty values. Only the yyyy-MM-dd
            // part of each is shown, joined by "~".
            if (it.length("startTime") >= 10 && it.length("endTime") >= 10) {
                item_tradeTimes.setContent("${it.getString("startTime").substring(0,10)}~${it.getString("endTime").substring(0,10)}")
            }

            context.onStepInfo(this)
        }

        viewModel.issue.observe(context) {
            // Whole-hour deadlines are shortened for display. A value ending in "14:00:00" is
            // shown ending in "14时". The stored string is left as it is.
            item_orderDeadline.setContent(it.getString("orderDeadline").replace(":00:00","时",false))
            item_signDeadline.setContent(it.getString("signDeadline"))
            item_payDeadline.setContent(it.getString("payDeadline"))
            context.onStepInfo(this)
        }
    }

    /**
     * Seeds defaults, wires every input back to the view model and fills the views from the data
     * already present. It needs viewModel and timesDialog, so it must run after initViewModel.
     */
    fun initViews() {
        item_loadCost.setMax(999999)
        item_unloadCost.setMax(999999)

        // Defaults are written only when no order deadline exists, so returning to this step keeps
        // earlier choices.
        if (viewModel.issue.getString("orderDeadline").isEmpty()) {
            // The offsets 7, 8, 9, 10 and 12 rise in the same order the validators require. Only
            // the order deadline gets " 00:00:00" appended, which matches the date-time pattern
            // its validator parses.
            viewModel.setIssue("orderDeadline", "${DateUtil.stringDate(0 + 7)} 00:00:00")
            viewModel.setIssue("signDeadline", "${DateUtil.stringDate(0 + 8)}")
            viewModel.setTransportLine("startTime","${DateUtil.stringDate(0 + 9)}")
            viewModel.setTransportLine("endTime","${DateUtil.stringDate(0 +10)}")
            viewModel.setIssue("payDeadline", "${DateUtil.stringDate(0 + 12)}")
        }

        item_transportType.setCallback { value: Any, name: String, has: Boolean ->
            viewModel.setTransportLine("transportType", value.toString(),value.toString());
            context.onStepInfo(this)
        }

        // The city picker gets the current names and codes so it can open with them. Request code
        // 0 means the load side.
        item_loadAddress.setOnContentClick {
            val intent = Intent(context, CityActivity::class.java)
            intent.putExtra("names", viewModel.transportLine.string("loadAddressName"))
            intent.putExtra("codes", viewModel.transportLine.string("loadAddress"))
            // Request code 0 is shared by this city picker and the position picker in
            // requestLoadAddress.
            context.startActivityForResult(intent, 0)
        }


        item_loadAddress.setOnCustomClick {
            requestLoadAddress()
        }

        item_loadFullAddress.onTextChanged {
            viewModel.setTransportLine("loadFullAddress", it)
            // Index 0 is the load side and 1 the unload side, the same convention as the request
            // codes.
            context.checkLocation(0)
            context.onStepInfo(this)
        }

        item_loadAddress_person_name.onTextChanged {
            viewModel.setLoadLinkMansVo("name", it)
            context.onStepInfo(this)
        }

        item_loadAddress_person_phone.onTextChanged {
            viewModel.setLoadLinkMansVo("phone", it)
            context.onStepInfo(this)
        }

        item_unloadAddress_person_name.onTextChanged {
            viewModel.setUnLoadLinkMansVo("name", it)
            context.onStepInfo(this)
        }
        item_unloadAddress_person_phone.onTextChanged {
            viewModel.setUnLoadLinkMansVo("phone", it)
            context.onStepInfo(this)
        }

        // Selecting 1 shows the cost field and sets the flag. Any other value hides the field and
        // clears both the cost and the flag, so the conditional cost rule stops applying and no
        // old cost remains.
        item_loadCostHas.setCallback { it ->
            if (it == 1) {
                item_loadCost.setVisibility(View.VISIBLE)
                viewModel.setTransportLine("loadCostHas", "1")
            } else {
                item_loadCost.setVisibility(View.GONE)
                viewModel.setTransportLine("loadCost", "")
                viewModel.setTransportLine("loadCostHas", "")
            }
            context.onStepInfo(this)
        }

        item_loadCost.onTextChanged {
            // A leading dot is stripped and the rest is written back to the field, so ".5" becomes
            // "5". The view model is not updated in that branch.
            if (!it.startsWith(".")) {
                viewModel.setTransportLine("loadCost", it)
                context.onStepInfo(this)
            } else {
                item_loadCost.setContent(it.substring(1), false)
            }
        }

        // This mirrors the load-side picker with request code 1.
        item_unloadAddress.setOnContentClick {
            val intent = Intent(context, CityActivity::class.java)
            intent.putExtra("names", viewModel.transportLine.string("unloadAddressName"))
            intent.putExtra("codes", viewModel.transportLine.string("unloadAddress"))

            context.startActivityForResult(intent, 1)
        }

        item_unloadAddress.setOnCustomClick {
            requestUnloadAddress()
        }

        item_unloadFullAddress.onTextChanged {
            viewModel.setTransportLine("unloadFullAddress", it)
            context.checkLocation(1)
            context.onStepInfo(this)
        }

        // This mirrors the load-cost radio for the unload side.
        item_unloadCostHas.setCallback { it ->
            if (it == 1) {
                item_unloadCost.setVisibility(View.VISIBLE)
                viewModel.setTransportLine("unloadCostHas", "1")

            } else {
                item_unloadCost.setVisibility(View.GONE)
                viewModel.setTransportLine("unloadCost", "")
                viewModel.setTransportLine("unloadCostHas", "")

            }
            context.onStepInfo(this)
        }

        // This mirrors the load-cost text handler, including the leading-dot strip.
        item_unloadCost.onTextChanged {
            if (!it.startsWith(".")) {
                viewModel.setTransportLine("unloadCost", it)
                context.onStepInfo(this)
            } else {
                item_unloadCost.setContent(it.substring(1), false)
            }
        }

        // The order deadline is the only picker that turns the time of day on. The others call
        // hideTime, because the dialog's mode carries over between openings.
        item_orderDeadline.onClick {
            timesDialog.setTitle("接单截止时间")

            timesDialog.clear()
            // DialogTimes.DAY with 20 and 1 are passed through unchanged to the dialog.
            timesDialog.initTimes(DialogTimes.DAY, 20, 1)
            timesDialog.showTime = true
            timesDialog.setCallback {
                viewModel.setIssue("orderDeadline", it.toString())
                context.onStepInfo(this)
            }
            timesDialog.show()
        }

        item_signDeadline.onClick {
            timesDialog.setTitle("协议签署截止时间")
            timesDialog.clear()
            timesDialog.setCallback {
                viewModel.setIssue("signDeadline", it.toString())
                context.onStepInfo(this)
            }
            timesDialog.hideTime();
            // The range starts at the day after the order deadline, which matches the validator's
            // rule that the sign day must be strictly later.
            if (viewModel.issue.has("orderDeadline")) {
                timesDialog.initTimes(DateUtil.stringTomorrow(viewModel.issue.string("orderDeadline")), DialogTimes.YEAR, 1);
            } else {
                timesDialog.initTimes(DialogTimes.YEAR, 1);
            }
            timesDialog.show()
        }

        item_tradeTimes.onClick {
            showTradeStartTimes()
        }

        item_payDeadline.onClick {
            timesDialog.setTitle("运输支付时间")
            timesDialog.clear()
            timesDialog.setCallback {
                viewModel.setIssue("payDeadline", it.toString());
                context.onStepInfo(this)
            }
            timesDialog.hideTime();
            // The range starts the day after the transport end, which matches the payDeadline
            // validator.
            if (viewModel.transportLine.has("endTime")) {
                timesDialog.initTimes(DateUtil.stringTomorrow(viewModel.transportLine.string("endTime")), DialogTimes.YEAR, 1);
            } else {
                timesDialog.initTimes(DialogTimes.YEAR, 1);
            }
            timesDialog.show()
        }

        // Restores the inputs from the stored data. The cost radios are derived from the cost
        // amounts, not from the stored flags.
        item_transportType.setValue(viewModel.transportLine.string("transportType"))
        // A cost that is empty or not numeric counts as 0.0, so the radio is on only for a
        // positive amount. "15" turns it on, while "0" or "" leaves it off.
        item_loadCostHas.setValue((viewModel.transportLine.string("loadCost").toDoubleOrNull() ?: 0.0) > 0)
        item_loadCost.setContent(viewModel.transportLine.string("loadCost"))
        item_unloadCostHas.setValue((viewModel.transportLine.string("unloadCost").toDoubleOrNull() ?: 0.0) > 0)
        item_unloadCost.setContent(viewModel.transportLine.string("unloadCost"))

        item_loadFullAddress.setContent(viewModel.transportLine.getString("loadFullAddress"))
        item_unloadFullAddress.setContent(viewModel.transportLine.getString("unloadFullAddress"))

        item_loadAddress_person_name.setContent(viewModel.loadLinkmans.getString("name"))
        item_loadAddress_person_phone.setContent(viewModel.loadLinkmans.getString("phone"))
        item_unloadAddress_person_name.setContent(viewModel.unLoadLinkmans.getString("name"))
        item_unloadAddress_person_phone.setContent(viewModel.unLoadLinkmans.getString("phone"))
    }

    /**
     * Opens the position picker with request code 0 for the load side. The custom click handler of
     * item_loadAddress calls this.
     */
    fun requestLoadAddress() {
        context.startActivityForResult(Intent(context, PositionActivity::class.java), 0);
    }

    /**
     * This is the unload counterpart of requestLoadAddress and uses request code 1.
     */
    fun requestUnloadAddress() {
        context.startActivityForResult(Intent(context, PositionActivity::class.java), 1);
    }

    /**
     * This is the first half of a two-dialog flow. The confirm text points to the end-time step
     * that follows.
     */
    private fun showTradeStartTimes() {
        timesDialog.setTitle("运输开始时间");
        timesDialog.clear();
        timesDialog.setConfirmText("选择运输结束时间");

        // Choosing a start stores it and opens the end picker at once, without calling onStepInfo.
        // That call happens after the end time is chosen.
        timesDialog.setCallback {
            viewModel.setTransportLine("startTime", it.toString());
            showTradeEndTimes();
        }

        timesDialog.hideTime();
        if (viewModel.issue.has("signDeadline")) {
            // Starts the range at the day after the sign deadline, which matches the startTime
            // validator's strictly-later rule.
            timesDialog.initTimes(DateUtil.stringTomorrow(viewModel.issue.string("signDeadline")), DialogTimes.YEAR, 1);
        } else {
            timesDialog.initTimes(DialogTimes.YEAR, 1);
        }
        timesDialog.show();
    }

    /**
     * This is the second half of the trade-time flow, and it can go back to the start picker.
     */
    private fun showTradeEndTimes() {
        timesDialog.setTitle("运输结束时间");
        timesDialog.clear();

        timesDialog.setCallback {
            viewModel.setTransportLine("endTime", it.toString());
            context.onStepInfo(this);
        }

        // Going back reopens the start picker, which resets the shared dialog's title, callback
        // and range.
        timesDialog.setPrevious {
            showTradeStartTimes()
        }

        timesDialog.hideTime();
        if (viewModel.transportLine.has("startTime")) {
            // The range begins on the start day itself, because the endTime validator allows the
            // end to fall on the same day as the start.
            timesDialog.initTimes(viewModel.transportLine.string("startTime"), DialogTimes.YEAR, 1);
        } else {
            timesDialog.initTimes(DialogTimes.YEAR, 1);
        }
        timesDialog.show();
    }

}
