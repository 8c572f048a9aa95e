/*
 * Shows the detail page of one transport order and offers the actions allowed for it. Each
 * onResume builds a request from the serialNumber and psn extras, asks ProductViewModel for the
 * detail, stores the result in data and passes it to init, which fills every view. The from extra
 * ("manage", "source" or "dismantle"), the issueWay field and orderStatusCode decide which rows
 * and buttons are shown. Click handlers annotated with OnClick then read data and call
 * SourceManageViewModel, SourcePublishViewModel or ProductViewModel, or start the next screen.
 * Most of them finish this activity once the server answers.
 */
package com.company.transport.product

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.company.common.ext.lastClickTime
import com.company.common.helper.MMKVHelper
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.ConfirmDialog
import com.company.core.config.SHARE_PRODUCT
import com.company.core.util.DensityUtil
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.formatToString
import com.company.core.util.format2
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.isNotEmpty
import com.company.core.util.log
import com.company.core.util.setDateBack
import com.company.core.util.substr
import com.company.core.util.toFixString
import com.company.core.util.toast
import com.company.core.util.setViewVisible
import com.company.transport.R
import com.company.transport.component.DialogShare
import com.company.transport.component.TimeLine
import com.company.transport.dismantle.DismantleActivity
import com.company.transport.dismantle.DismantlePreviewActivity
import com.company.transport.publish.SourcePreviewActivity
import com.company.transport.publish.SourcePublishActivity
import com.company.transport.publish.SourcePublishViewModel
import com.company.transport.source.SourceManageViewModel
import com.company.transport.source.TransportInviteActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_source_more.*

import java.math.RoundingMode

/**
 * The screen has no state of its own beyond data and the two contact phones. Views are
 * reconfigured on each load, so their final state depends on the order of the blocks in init.
 */
class SourceMoreActivity : BaseActivity(R.layout.activity_source_more) {
    lateinit var productViewModel: ProductViewModel

    lateinit var sourceManageViewModel: SourceManageViewModel

    lateinit var sourcePublishViewModel: SourcePublishViewModel

    /**
     * Set only in the getProductMore callback. Every handler that reads it needs that callback to
     * have run first, or the lateinit access throws.
     */
    lateinit var data: JsonObject

    private val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(
            this
        )
    }

    /**
     * Created once in initViews and reused by all four confirm actions. Each action calls init
     * before show, so the text and callback always come from the most recent tap.
     */
    lateinit var confirmDialog: ConfirmDialog

    override fun initViewModel() {
        productViewModel = ViewModelProvider(this).get(ProductViewModel::class.java)
        sourceManageViewModel = ViewModelProvider(this).get(SourceManageViewModel::class.java)
        sourcePublishViewModel = ViewModelProvider(this).get(SourcePublishViewModel::class.java)
    }

    /**
     * Filled from the first entry of loadLinkmans and unLoadLinkmans in init. They stay empty
     * until then, so the call buttons show the empty-number toast.
     */
    var loadLinkPhone: String = ""
    var unloadLinkPhone: String = ""

    companion object {
        /**
         * Static, so it is shared by every instance. A non-empty value overrides the serialNumber
         * extra on the next onResume and is then cleared, so it applies to one load only.
         */
        var sn = ""
    }

    var dialog: DialogShare? = null
    override fun initViews() {
        confirmDialog = ConfirmDialog(this, R.layout.dialog_confirm)
        // The back-to-top button appears once the scroll offset passes 100 dp, converted to pixels
        // for the device density, and hides again below that.
        ly_scroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > DensityUtil.dp2px(100f)) {
                bn_top.visibility = View.VISIBLE
            } else {
                bn_top.visibility = View.GONE
            }
        }

        tv_load_address_call.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            // The click is handled only if more than 600 ms have passed since lastClickTime, or if
            // the view is Checkable. The timestamp is then updated, which drops rapid repeat taps.
            if (currentTimeMillis - lastClickTime > 600 || it is Checkable) {
                lastClickTime = currentTimeMillis
                if (loadLinkPhone.isNotEmpty()) {
                    val intent = Intent()
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed here.
                    intent.action = Intent.ACTION_DIAL
                    intent.data = Uri.parse("tel:${loadLinkPhone}") //设置拨打的号码
                    startActivity(intent)
                } else {
                    toast("手机号不能为空")
                }
            }
        }
        tv_unload_address_call.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            // Same 600 ms debounce and dial flow as the load contact, but it uses unloadLinkPhone.
            if (currentTimeMillis - lastClickTime > 600 || it is Checkable) {
                lastClickTime = currentTimeMillis
                if (unloadLinkPhone.isNotEmpty()) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_DIAL
                    intent.data = Uri.parse("tel:${unloadLinkPhone}") //设置拨打的号码
                    startActivity(intent)
                } else {
                    toast("手机号不能为空")
                }
            }
        }
    }

    /**
     * Runs on every resume, including the return from an edit or preview screen, so the detail is
     * fetched again and init redraws the page.
     */
    override fun onResume() {
        super.onResume()
        val reqData = JsonObject()
        if (sn != "") {
            // Writing into the activity's own intent makes the override last: later reads of the
            // serialNumber extra in edit, onDismantle and onShare see this value too.
            intent.putExtra("serialNumber", sn)
            sn = ""
        }
        reqData.addProperty("serialNumber", intent.getStringExtra("serialNumber"))
        reqData.addProperty("psn", intent.getStringExtra("psn"))
        // Two numbers are sent. The first is whichever of serialNumber or psn starts with
        // TP_PRODUCT, and the second is whichever starts with TP_CONTINUE; either is "" when
        // neither matches. The last argument is true only when the issueWay extra is 2.
        productViewModel.getProductMore(
            getNumber(reqData),
            getNumber(reqData, "TP_CONTINUE"),
            intent.getIntExtra("issueWay", 0) == 2
        ) {
            log("sourceMore:" + it)
            data = it
            init(it)
        }
    }

    /**
     * Fills the whole page from one detail object. Because it runs on each resume and only sets
     * views, a view that was shown by an earlier load and is not touched by the current one keeps
     * its earlier state.
     */
    fun init(data: JsonObject) {
        // "0.##" with FLOOR truncates to at most two decimals and drops trailing zeros. For
        // example, 1.239 gives "1.23" and 2.0 gives "2".
        val format = java.text.DecimalFormat("0.##");
        format.roundingMode = RoundingMode.FLOOR
        // A new share dialog is built on every load, replacing the previous one used by onShare.
        dialog = DialogShare(this).apply { init() }

        val from = intent.getStringExtra("from")

        val contractDateVos = data.getAsJsonArray("contractDateVos")
        // contractDateVos is matched to these six rows by position, so the array may hold at most
        // six entries.
        val tvs = arrayOf<TimeLine>(
            item_start,
            item_orderDeadline,
            item_signDeadline,
            item_startTime,
            item_endTime,
            item_payDeadline
        )
        // The timeline is cleared first because init runs again on each resume, and otherwise
        // entries would be appended twice.
        item_timeline.clear()
        for (i in contractDateVos.withIndex()) {
            val find = i.value.asJsonObject
            var date = find.getString("date")

            // From the third entry on, the row shows only the first ten characters of the date.
            // The timeline itself still receives the full string.
            if (i.index > 1) {
                date = date.substring(0, 10)
            }

            item_timeline.add(find.getString("label"), find.getString("date"))
            tvs[i.index].setContent(date)
        }

        // createLine is called after all entries are added so the line is drawn for the complete
        // list.
        item_timeline.createLine()
        // dateBack drives the order-deadline countdown and may hide the bottom bar; see the
        // private setDateBack below.
        setDateBack(data.get("dateBack").asLong)
        tx_bespokeCash.text = "货主已交预约金: " + data.getString("bespokeCash") + "元"
        val issueWay = data.getInt("issueWay")

        // issueWay 1 hides the participant count. Issue way 2 fills it in as HTML with the count
        // highlighted in red.
        if (issueWay == 1) {
            tx_offeredNum.visibility = View.GONE
        }
        // Only issueWay 2 shows the remaining trips and remaining tonnage, and relabels the submit
        // button. Every other value shows the total trips and total product quantity.
        if (issueWay == 2) {
            tx_offeredNum.text = Html.fromHtml(
                "已有<font color='#FB3232'>${
                    data.getString("offeredNum")
                }人</font>参团"
            )
            bn_submit.text = "立即参团"
            item_totalTrainNum.setTitle("剩余车次")
            item_totalTrainNum.setContent("${data.getString("remainTrainNum")}车")
            item_totalProductNum.setTitle("剩余运量")
            item_totalProductNum.setContent("${data.getString("remainProductNum").format2()}吨")
        } else {
            item_totalTrainNum.setTitle("邀约车次")
            item_totalTrainNum.setContent("${data.getString("totalTrainNum")}车")
            item_totalProductNum.setTitle("货品数量")
            item_totalProductNum.setContent("${data.getString("totalProductNum").format2()}吨")
        }
        // Only issueWay 3 reveals the assignee block with name, phone and license.
        if (issueWay == 3) {
            ly_assign.visibility = View.VISIBLE
            item_assignName.setContent(data.getString("assignName"))
            item_phone.setContent(data.getString("phone"))
            item_license.setContent(data.getString("license"))
        }

        tx_loadFullAddress.text = data.getString("loadFullAddress")
        tx_unloadFullAddress.text = data.getString("unloadFullAddress")

        item_transportType.setContent(if (data.getInt("transportType") == 1) "往复" else "单程")
        var expectCost = data.getString("expectCost").format2() + "元"
        // Amounts above 10000 are shown in units of ten thousand. For example, 12345 / 10000 =
        // 1.2345 is floored to "1.23" and gets the 万元 suffix. Exactly 10000 stays in yuan.
        if (data.getDouble("expectCost") > 10000) {
            val after = format.format(data.getDouble("expectCost") / 10000)
            expectCost = after.format2() + "万元"
        }
        item_expectCost.setContent(expectCost)

        item_productTypeName.setContent(data.getString("productNameName"))
        // Management and dismantle views hide the trade period, company, follow and share
        // controls. Any other source shows the period as the first ten characters of startTime and
        // endTime joined by "~".
        if (from == "manage" || from == "dismantle") {
            item_tradeTimes.visibility = View.GONE
            ly_company.visibility = View.GONE
            bn_attent.visibility = View.GONE
            bn_share.visibility = View.GONE
        } else
            item_tradeTimes.setContent(
                "${
                    data.substr("startTime", 0, 10)
                }~${data.substr("endTime", 0, 10)}"
            )
        // When specialRequireName is present and not empty, its array is joined with commas.
        // Otherwise the row is hidden.
        if (data.isNotEmpty("specialRequireName")) {
            val s = data.getAsJsonArray("specialRequireName").formatToString(",")
            item_specialRequire.setContentVisible(s)
        } else {
            item_specialRequire.visibility = View.GONE
        }
        // Issue way 2 shows the per-vehicle deposit and penalty. Other ways show the order totals.
        if (issueWay == 2) {
            item_bespokeCash.setContent(data.getString("singleBespokeCash") + "元/车")
            item_breakCash.setContent(data.getString("singleBreakCash") + "元/车")
        } else {
            item_bespokeCash.setContent(data.getString("bespokeCash") + "元")
            item_breakCash.setContent(data.getString("breakCash") + "元")
        }
        tx_linePrice.text = data.getString("linePrice")
        tx_preLinePrice.text = data.getString("yuanDun")

        // unit 1 keeps the unit labels from the layout. Any other value switches both prices to
        // per-vehicle and per-vehicle-kilometre labels.
        if (data.getInt("unit") != 1) {
            tx_linePrice_unit.text = "元/车"
            tx_preLinePrice_unit.text = "元/车公里"
        }
        // The names are joined with a trailing comma, which is then cut off. An empty array leaves
        // the row unchanged, because substring on an empty string would fail.
        var vehicleTypeNameStr = ""
        if (data.has("vehicleTypeName") && !data.get("vehicleTypeName").isJsonNull) {
            val vehicleTypeName = data.getAsJsonArray("vehicleTypeName")
            for (i in vehicleTypeName) {
                vehicleTypeNameStr += i.asString + ","
            }
            if (vehicleTypeNameStr.isNotEmpty()) {
                item_vehicleTypeName.setContent(vehicleTypeNameStr.substring(0, vehicleTypeNameStr.length - 1))
            }
        }
        // Vehicle varieties are put on separate lines. A newline is placed before every name
        // except the first, so no trim is needed.
        var vehicleVarietyNameStr = ""
        if (data.has("vehicleVarietyName") && !data.get("vehicleVarietyName").isJsonNull) {
            val vehicleVarietyName = data.getAsJsonArray("vehicleVarietyName")
            for (i in vehicleVarietyName.withIndex()) {
                vehicleVarietyNameStr += "${if (i.index > 0) "\n" else ""}${i.value.asString}"
            }
            item_vehicleVarietyName.setContent(vehicleVarietyNameStr)
        }

        item_loadCost.setContentVisible(data.getString("loadCost").toFixString(), "元")
        item_unloadCost.setContentVisible(data.getString("unloadCost").toFixString(), "元")
        item_poundBill.setContent(data.getString("poundBill"))
        // A JSON null deductions hides all five deduction rows. Otherwise each entry fills only
        // the rows of its own deductionRule: 1 is a fixed amount per order, 2 is the loss rows and
        // 3 is the gain rows. Any other rule value is ignored.
        if (data.get("deductions").isJsonNull) {
            setViewVisible(
                View.GONE,
                item_fixedDeductionMoney,
                item_loseTonsDeductionMoney,
                item_loseTonsNoDeductionTon,
                item_increaseTonsDeductionMoney,
                item_increaseTonsNoDeductionTon
            )
        } else {
            val deductions = data.getAsJsonArray("deductions")
            for (i in deductions) {
                val find = i.asJsonObject
                when (find.getInt("deductionRule")) {
                    1 -> {
                        item_fixedDeductionMoney.setContentVisible(
                            format.format(find.getDouble("deductionMoney")).format2(),
                            "元/单"
                        )
                    }
                    2 -> {
                        item_loseTonsDeductionMoney.setContentVisible(
                            format.format(find.getDouble("deductionMoney")).format2(),
                            "元/吨"
                        )
                        item_loseTonsNoDeductionTon.setContentVisible(
                            format.format(find.getDouble("noDeductionTon")).format2(),
                            "吨"
                        )
                    }
                    3 -> {
                        item_increaseTonsDeductionMoney.setContentVisible(
                            format.format(find.getDouble("deductionMoney")).format2(),
                            "元/吨"
                        )
                        item_increaseTonsNoDeductionTon.setContentVisible(
                            format.format(find.getDouble("noDeductionTon")).format2(),
                            "吨"
                        )
                    }
                }
            }
        }

        item_description.setContentVisible(data.getString("description"), "")

        tx_serialNumber.text = data.getString("serialNumber")
        item_issueName.setContent(data.getString("issueName"))

        val status = data.getString("orderStatusCode")
        val statusVal = data.getString("orderStatus")
        tx_status.text = statusVal
        log("from:" + from)
        // The management view sets buttons by order status. Editable states (NEW, UNSOLD,
        // REJECTED) get delete, edit and publish and a 300 dp header. These states and UNVERIFYED
        // also hide the countdown, timeline and call buttons.
        if (from == "manage") {
            when (status) {
                "NEW" -> {
                    background.layoutParams.height = DensityUtil.dp2px(300f)
                    setViewVisible(
                        View.VISIBLE,
                        bn_delete,
                        bn_edit,
                        bn_publish
                    )
                    setViewVisible(
                        View.GONE,
                        tx_endTime,
                        item_timeline,
                        tx_times_before,
                        tv_load_address_call,
                        tv_unload_address_call
                    )
                }
                "UNSOLD", "REJECTED" -> {
                    background.layoutParams.height = DensityUtil.dp2px(300f)
                    setViewVisible(
                        View.VISIBLE,
                        bn_delete,
                        bn_edit,
                        bn_publish
                    )
                    setViewVisible(
                        View.GONE,
                        tx_endTime,
                        item_timeline,
                        tx_times_before,
                        tv_load_address_call,
                        tv_unload_address_call
                    )
                }
                "UNVERIFYED" -> {
                    background.layoutParams.height = DensityUtil.dp2px(300f)
                    setViewVisible(
                        View.GONE,
                        tx_endTime,
                        item_timeline,
                        tx_times_before,
                        tv_load_address_call,
                        tv_unload_address_call
                    )
                }
                "ISSUED", "DEALING" -> {
                    // While issued or in progress, the times block is hidden. Issue way 3 offers
                    // revoking the assignment, and every other way offers taking the order off the
                    // shelf.
                    ly_times.visibility = View.GONE
                    if (issueWay == 2) {
                        tx_offeredNum.visibility = View.GONE
                    }
                    if (issueWay == 3)
                        bn_revoke.visibility = View.VISIBLE
                    else
                        bn_off.visibility = View.VISIBLE
                }
                "SIGNED", "UNPAID", "COMPENSATE", "PAID", "DEALED" -> {
                    // Unsubscribe and the issuer name are shown for SIGNED, UNPAID and DEALED, but
                    // not for COMPENSATE or PAID.
                    if ((status != "COMPENSATE") && (status != "PAID")) {
                        setViewVisible(
                            View.VISIBLE,
                            bn_unsubscribe,
                            item_issueName
                        )
                    }
                    if (issueWay == 2) {
                        if (status == "DEALED" || status == "COMPENSATE") {
                            tx_offeredNum.visibility = View.GONE
                        }
                    }
                    setViewVisible(
                        View.GONE,
                        tx_endTime,
                        ly_times,
                        tx_times_before
                    )
                }
                else -> {
                    setViewVisible(
                        View.GONE,
                        tx_endTime,
                        item_timeline,
                        tx_times_before
                    )
                }
            }

            // The reject reason is always written to the tip text, but the tip box is shown only
            // when the reason is not blank after trimming.
            if (status == "REJECTED") {
                val rejectReasons = data.getString("rejectReasons")
                tx_tips.text = rejectReasons
                if (rejectReasons.isNotEmpty() && rejectReasons.trim().isNotEmpty()) {
                    ly_tips.visibility = View.VISIBLE
                }
            }
            when (status) {
                "UNVERIFYED", "NEW", "UNSOLD", "REJECTED" -> {
                    // INVISIBLE keeps the money area's space. If the participant count is also
                    // gone, the whole parent row and the divider are removed so no empty strip
                    // remains.
                    ly_money.visibility = View.INVISIBLE
                    if (tx_offeredNum.visibility == View.GONE) {
                        (ly_money.parent as View).visibility = View.GONE
                        split.visibility = View.GONE
                    }
                }
                else -> {

                }
            }
            // Events are applied after the status switch, so a RETURNED, OFFLINE or REVOKE event
            // can show buttons the status did not show. It never hides a button the status showed.
            for (i in data.getAsJsonArray("eventVoList")) {
                val f = i.asJsonObject
                when (f.getString("key")) {
                    "RETURNED" -> {
                        setViewVisible(
                            View.VISIBLE,
                            bn_unsubscribe,
                            item_issueName
                        )
                        setViewVisible(
                            View.GONE,
                            tx_endTime,
                            ly_times,
                            tx_times_before
                        )
                    }
                    "OFFLINE" -> {
                        bn_off.visibility = View.VISIBLE
                    }
                    "REVOKE" -> {
                        bn_revoke.visibility = View.VISIBLE
                    }
                }
            }
        }
        // The public source view shows the take-order button and the issuer card. The logo is
        // loaded only when non-empty and is cropped to a circle.
        if (from == "source") {
            bn_submit.visibility = View.VISIBLE
            setViewVisible(
                View.GONE,
                tx_status,
                item_timeline
            )
            if (data.getString("logo").isNotEmpty()) {
                Glide.with(this)
                    .load(data.getString("logo"))
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(findViewById<ImageView>(R.id.im_issueHeadPortrait))
            }
            tx_issueName.text = data.getString("issueName")
            // "%.0f" rounds the score to the nearest whole number before toInt. For example, 4.6
            // becomes "5" and then 5.
            item_issueStar.setScore(
                String.format(
                    "%.0f",
                    data["score"].asFloat
                ).toInt()
            )
            bn_attent.setIcon(
                if (data.getInt("isFocus") == 1)
                    R.drawable.ic_heart_full
                else
                    R.drawable.ic_heart
            )
            bn_attent.setText(
                if (data.getInt("isFocus") == 1)
                    "已关注"
                else
                    "关注"
            )
            ly_number.visibility = View.GONE
            layout_load_address_link.visibility = View.GONE
            layout_unload_address_link.visibility = View.GONE
        }
        if (from == "dismantle") {
            // A weight of 1 lets the unsubscribe button share the bottom row equally with the
            // dismantle and invite buttons shown next to it.
            val layoutParams = bn_unsubscribe.layoutParams as (LinearLayout.LayoutParams)
            layoutParams.weight = 1f
            setViewVisible(
                View.VISIBLE,
                bn_unsubscribe,
                bn_dismantle,
                bn_invite
            )
            setViewVisible(
                View.GONE,
                tx_endTime,
                ly_times,
                tx_times_before
            )
            layout_load_address_link.visibility = View.GONE
            layout_unload_address_link.visibility = View.GONE
        }
        // This runs after the "source" and "dismantle" blocks, so linkManShow "1" shows the
        // contact layouts again even where those blocks hid them.
        if (data.getString("linkManShow") == "1") {
            layout_load_address_link.visibility = View.VISIBLE
            layout_unload_address_link.visibility = View.VISIBLE
        } else {
            layout_load_address_link.visibility = View.GONE
            layout_unload_address_link.visibility = View.GONE
        }

        val loadLinkmans: JsonArray? = data.getAsJsonArray("loadLinkmans")
        // Only the first load contact is used. A null or empty array hides the load contact layout
        // whatever linkManShow said.
        if (loadLinkmans != null && loadLinkmans.size() > 0) {
            val loadLinkman = loadLinkmans.get(0).asJsonObject
            tv_load_address_person_name.text = loadLinkman.getString("name")
            loadLinkPhone = loadLinkman.getString("phone")
            tv_load_address_person_phone.text = loadLinkPhone
        } else {
            layout_load_address_link.visibility = View.GONE
        }

        val unLoadLinkmans: JsonArray? = data.getAsJsonArray("unLoadLinkmans")
        // Same rule for the unload side: only the first contact is shown, and a missing or empty
        // list hides the layout.
        if (unLoadLinkmans != null && unLoadLinkmans.size() > 0) {
            val unLoadLinkman = unLoadLinkmans.get(0).asJsonObject
            tv_unload_address_person_name.text = unLoadLinkman.getString("name")
            unloadLinkPhone = unLoadLinkman.getString("phone")
            tv_unload_address_person_phone.text = unloadLinkPhone
        } else {
            layout_unload_address_link.visibility = View.GONE
        }
    }

    /**
     * A negative dateBack hides the bottom action bar, except in the dismantle view, which keeps
     * its buttons.
     */
    private fun setDateBack(dateBack: Long) {
        if (dateBack < 0 && (intent.getStringExtra("from") != "dismantle")) {
            ly_bottom.visibility = View.GONE
        }
        // Both the util's callback and the countdown end listener apply the same closed state. The
        // page looks the same whether the deadline passed before loading or while it was open.
        setDateBack(dateBack, tx_endTime) {
            tx_endTime.visibility = View.GONE
            tx_times_before.text = "接单已截止"
        }
        tx_endTime.setOnCountdownEndListener {
            tx_endTime.visibility = View.GONE
            tx_times_before.text = "接单已截止"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    @OnClick(id = "bn_submit")
    fun onSubmit() {
        // Taking an order needs getOrderReceivingState to be 1. The full detail JSON and psn go to
        // the confirm screen, whose result is handled in onActivityResult.
        if (preferences.getOrderReceivingState() == 1) {
            val intent = Intent(this, SourceConfirmActivity::class.java)
            intent.putExtra("data", data.toString())
            intent.putExtra("psn", getIntent().getStringExtra("psn"))
            startActivityForResult(intent, 201)
        } else {
            toast("您所在企业无权限接单")
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_top")
    fun onTop() {
        ly_scroll.smoothScrollTo(0, 0)
    }

    @OnClick(id = "tx_copy")
    fun onCopy() {
        // Copies the serial number as shown on screen, not the request extra, to the clipboard.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip =
            ClipData.newPlainText("Label", tx_serialNumber.text.toString())
        clipboard.setPrimaryClip(clip)
        toast("订单号已复制到剪切板")
    }

    /**
     * Returns serialNumber if it starts with key, otherwise psn if it does, otherwise "". For
     * example, with a serialNumber starting "TP_CONTINUE" and a psn starting "TP_PRODUCT", the
     * default key returns psn and "TP_CONTINUE" returns serialNumber.
     */
    private fun getNumber(item: JsonObject, key: String = "TP_PRODUCT"): String {
        val serialNumber = item.getString("serialNumber")
        val psn = item.getString("psn")
        return if (serialNumber.startsWith(key)) {
            serialNumber
        } else if (psn.startsWith(key)) {
            psn
        } else {
            ""
        }
    }

    @OnClick(id = "bn_unsubscribe")
    fun unsubscribe() {
        // The last lambda runs only when the confirm button is pressed. The unsubscribe request
        // then uses the TP_PRODUCT number from data.
        confirmDialog.init {
            confirmDialog.initText(
                it,
                "退订",
                "如选择退订，本次订单终止，您被冻结的预约金将不予退还，具体以平台公布的相应规则为准",
                "考虑一下",
                "退订",
                {
                    sourceManageViewModel.unsubscribe(getNumber(data)) {
                        // 200 is treated as success. The screen closes on both outcomes, and the
                        // toast is passed the activity handler.
                        toast(if (it == 200) "退订成功" else "退订失败", handler)
                        finish()
                    }
                }
            )
        }
        confirmDialog.show()
    }

    @OnClick(id = "bn_off")
    fun offShelf() {
        confirmDialog.init {
            confirmDialog.initText(
                it, "下架",
                "是否下架该订单?", "考虑一下",
                "下架", {
                    // Same confirm flow as unsubscribe, but for taking the order off the shelf;
                    // any status other than 200 is reported as failure.
                    sourceManageViewModel.offShelf(getNumber(data)) {
                        toast(if (it == 200) "下架成功" else "下架失败", handler)
                        finish()
                    }
                }
            )
        }
        confirmDialog.show()
    }

    @OnClick(id = "bn_delete")
    fun delete() {
        confirmDialog.init {
            confirmDialog.initText(
                it, "删除",
                "是否删除该订单?",
                "考虑一下",
                "删除",
                {
                    // Deletion is confirmed first, and the activity finishes whether or not the
                    // server reports 200.
                    sourceManageViewModel.delete(getNumber(data)) {
                        toast(if (it == 200) "删除成功" else "删除失败", handler)
                        finish()
                    }
                }
            )
        }
        confirmDialog.show()
    }


    @OnClick(id = "bn_revoke")
    fun cancelProductAssign() {
        confirmDialog.init {
            confirmDialog.initText(
                it, "撤销指派",
                "是否撤销指派订单?", "考虑一下",
                "撤销指派", {
                    // Revoking an assignment uses the same number choice from getNumber and closes
                    // the screen afterwards.
                    sourceManageViewModel.cancelProductAssign(getNumber(data)) {
                        toast(if (it == 200) "撤销指派成功" else "撤销指派失败", handler)
                        finish()
                    }
                }
            )
        }
        confirmDialog.show()
    }


    @OnClick(id = "bn_publish")
    fun publish() {
        val serialNumber = data.getString("serialNumber")
        val psn = intent.getStringExtra("psn") ?: ""
        // The detail is fetched again before publishing. Only the first contractInfoVo entry is
        // used, so that array must not be empty.
        sourcePublishViewModel.getDetail(serialNumber, psn, intent.getIntExtra("issueWay", 0) == 2) {
            if (intent != null && intent.getStringExtra("from") == "manage") {
                val contractInfoVo = it.getAsJsonArray("contractInfoVo")[0].asJsonObject
                val psnLinePrice = it.getDouble("psnLinePrice")
                val lineprice =
                    contractInfoVo.getAsJsonObject("transportLines").getDouble("linePrice")
                log("------------" + it)
                sourcePublishViewModel.initData(
                    contractInfoVo,
                    data.getString("serialNumber"),
                    psn
                )

                var entity = sourcePublishViewModel.createEntity()
                val intent = Intent(this, DismantlePreviewActivity::class.java)
                intent.putExtra("data", entity.toString())
                intent.putExtra("from", getIntent().getStringExtra("from"))
                // The current line price is compared with psnLinePrice, and the result is passed
                // as "A" if higher, "B" if lower or "N" if equal. For example, 120 against 100
                // gives "A".
                if (lineprice > psnLinePrice) {
                    intent.putExtra("tx", "A")
                } else if (lineprice < psnLinePrice) {
                    intent.putExtra("tx", "B")
                } else {
                    intent.putExtra("tx", "N")
                }
                startActivityForResult(intent, 202)
            } else {
                // Outside the management view, psn comes from the loaded data rather than the
                // intent, and the plain source preview is opened without waiting for a result.
                val data = it.getAsJsonArray("contractInfoVo")[0].asJsonObject
                sourcePublishViewModel.initData(
                    data,
                    this.data.getString("serialNumber"),
                    this.data.getString("psn")
                )
                val entity = sourcePublishViewModel.createEntity()
                val intent = Intent(this, SourcePreviewActivity::class.java)
                intent.putExtra("data", entity.toString())
                startActivity(intent)
            }
        }
    }

    @OnClick(id = "bn_edit")
    fun edit() {
        val serialNumber = intent.getStringExtra("serialNumber")
        val psn = intent.getStringExtra("psn")
        val issueWay = intent.getIntExtra("issueWay", 0)
        // Without a psn the order is edited in the publish screen with isEdit false. With one, the
        // dismantle screen opens with isEdit true. from is always "manage" so the target knows
        // where it came from.
        var intent: Intent? = if (psn == null || psn.length == 0) {
            Intent(this, SourcePublishActivity::class.java)
        } else {
            Intent(this, DismantleActivity::class.java)
        }
        if (psn == null || psn.length == 0) {
            intent?.putExtra("isEdit", false)
        } else {
            intent?.putExtra("isEdit", true)
        }
        intent?.putExtra("from", "manage")
        intent?.putExtra("serialNumber", serialNumber)
        intent?.putExtra("psn", psn)
        intent?.putExtra("issueWay", issueWay)
        startActivity(intent)
    }

    @OnClick(id = "bn_dismantle")
    fun onDismantle() {
        val intent = Intent(this, DismantleActivity::class.java)
        // This writes into the shared data object, so later getNumber(data) calls on this screen
        // also see these intent values.
        data.addProperty("psn", getIntent().getStringExtra("psn"))
        data.addProperty("serialNumber", getIntent().getStringExtra("serialNumber"))
        intent.putExtra("data", data.toString())
        intent.putExtra("psn", getIntent().getStringExtra("psn"))
        intent.putExtra("serialNumber", getIntent().getStringExtra("serialNumber"))
        startActivity(intent)
    }

    @OnClick(id = "bn_invite")
    fun onInvite() {
        val companyType =
            MMKVHelper.getMMKVValue("companyType", "")
        // Invitations are allowed only when the companyType stored in MMKV contains "002". An
        // empty stored value always shows the no-permission toast.
        if (companyType.contains("002")) {
            val number = data.getString("serialNumber")
            val intent = Intent(this, TransportInviteActivity::class.java)
            intent.putExtra("serialNumber", number)
            startActivity(intent)
        } else {
            toast("您所在企业暂无运力邀约权限")
        }
    }

    @OnClick(id = "bn_attent")
    fun onAttent() {
        // canFocus 0 blocks following until real-name verification is done.
        if (data.getInt("canFocus") == 0) {
            toast("请先进行实名认证")
            return
        }
        val isAttent = data.getInt("isFocus") == 1
        // The request asks for the opposite of the current state. On 200 the icon, text and the
        // isFocus field in data are flipped, so the next tap toggles back. A failure leaves
        // everything as it was.
        productViewModel.attent(getNumber(data), !isAttent) {
            if (it == 200) {
                bn_attent.setIcon(
                    if (!isAttent)
                        R.drawable.ic_heart_full
                    else
                        R.drawable.ic_heart
                )
                bn_attent.setText(
                    if (!isAttent)
                        "已关注"
                    else
                        "关注"
                )
                data.addProperty("isFocus", if (!isAttent) 1 else 0)
                toast(if (!isAttent) "关注成功" else "取消关注成功", handler)
            } else {
                toast(if (!isAttent) "关注失败" else "取消关注失败", handler)
            }
        }
    }

    @OnClick(id = "bn_share")
    fun onShare() {
        val serialNumber = getIntent().getStringExtra("serialNumber")
        val psn = getIntent().getStringExtra("psn")
        // Missing extras are sent as "", so the share URL is still built.
        dialog?.setShareUrl(SHARE_PRODUCT, serialNumber ?: "", psn ?: "")
        dialog?.showDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code decides: 201 or 202 from any started screen closes this one, and
        // any other code keeps it open.
        if (resultCode == 201) {
            finish()
        } else if (resultCode == 202) {
            finish()
        }
    }
}
