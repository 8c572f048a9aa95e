/*
 * Loads one freight invitation, named by the "serialNumber" intent extra, and shows its detail;
 * the user can then unsubscribe from it or breach it. initViewModel gets both view models and asks
 * FreightViewModel for the detail. Its callback fills the timeline, status, route, prices, vehicle
 * data, deduction rules and event-driven buttons from the returned JSON. initViews sets up the
 * back-to-top scroll behaviour and creates the one ConfirmDialog that the unsubscribe and breach
 * handlers set up again before each show. Handlers are bound to view id names through the OnClick
 * annotation.
 */
package com.company.transport.freight

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.ConfirmDialog
import com.company.core.component.FormItem
import com.company.core.component.TitleText
import com.company.core.util.DensityUtil
import com.company.core.util.formatToString
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.substr
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.component.HorizontalTimeLine

class FreightMoreInviteActivity :
    BaseActivity(R.layout.activity_freight_more_invite) {
    lateinit var freightViewModel: FreightViewModel
    lateinit var freightManageViewModel: FreightManageViewModel
    lateinit var confirmDialog: ConfirmDialog
    override fun initViewModel() {
        freightViewModel = ViewModelProvider(this).get(FreightViewModel::class.java)
        freightManageViewModel = ViewModelProvider(this).get(FreightManageViewModel::class.java)

        // The !! throws if the activity was started without this extra. unsubscribe and breach
        // read the same extra again when the user confirms.
        val serialNumber = intent.getStringExtra("serialNumber")!!

        freightViewModel.getFreightInviteMore(serialNumber) {

            // Each contractDateVos entry adds one label/date point to the timeline. createLine is
            // called once, after the loop, so the line is drawn with every point already added.
            for (dateNode in it.getAsJsonArray("contractDateVos")) {
                val dateNode = dateNode.asJsonObject
                val date = getString(dateNode, "date")
                val item_timeline: HorizontalTimeLine = findViewById(R.id.item_timeline)
                item_timeline.add(getString(dateNode, "label"), date)
            }
            findViewById<HorizontalTimeLine>(R.id.item_timeline).createLine()

            val orderStatus = getString(it, "orderStatus")
            findViewById<TextView>(R.id.tx_status).text = orderStatus
            // Only the first contract and its first product are shown. An empty contractInfoVo or
            // products array makes get(0) throw instead of leaving fields blank.
            val contractInfoVo = it.getAsJsonArray("contractInfoVo").get(0).asJsonObject
            val productNode = contractInfoVo.getAsJsonArray("products").get(0).asJsonObject
            val breakNode = contractInfoVo.getAsJsonObject("breakInfo")
            val transportLineNode = contractInfoVo.getAsJsonObject("transportLines")
            val transportNode = contractInfoVo.getAsJsonObject("transport")
            val issueNode = contractInfoVo.getAsJsonObject("issue")

            val issueWay = getInt(issueNode, "issueWay")

            // Only issueWay 3 makes the assignment block visible and fills in the accepting
            // person, phone and car code. For any other value, ly_assign keeps the visibility the
            // layout gives it.
            if (issueWay == 3) {
                findViewById<LinearLayout>(R.id.ly_assign).visibility = View.VISIBLE
                findViewById<FormItem>(R.id.item_assignName).setContent(getString(it, "acceptName"))
                findViewById<FormItem>(R.id.item_phone).setContent(getString(it, "acceptPhone"))

                findViewById<FormItem>(R.id.item_license).setContent(getString(it, "carCode"))

            }

            findViewById<TextView>(R.id.tx_bespokeCash).text =
                "货主已交预约金" + getString(breakNode, "bespokeCash") + "元"
            findViewById<TextView>(R.id.tx_loadFullAddress).text =
                getString(transportLineNode, "loadFullAddress")
            findViewById<TextView>(R.id.tx_unloadFullAddress).text =
                getString(transportLineNode, "unloadFullAddress")

            // transportType 1 shows round trip ("往复"). Any other value, including a missing one,
            // shows one way ("单程").
            findViewById<TitleText>(R.id.item_transportType).setContent(
                if (getInt(transportLineNode, "transportType") == 1)
                    "往复"
                else
                    "单程"
            )
            findViewById<TitleText>(R.id.item_totalProductNum).setContent("${getDouble(productNode, "num")}吨")
            findViewById<TitleText>(R.id.item_totalTrainNum).setContent("${getInt(transportNode, "trainNumber") }车")
            findViewById<TitleText>(R.id.item_expectCost).setContent("${getDouble(transportLineNode, "expectCost")}元")

            findViewById<TitleText>(R.id.item_productTypeName)
                .setContent(getString(productNode, "productNameName"))
            // Each bound is cut to its first ten characters and the two are joined with "~". For
            // example, a startTime of "ABCDEFGHIJKL" gives "ABCDEFGHIJ~" followed by the cut
            // endTime.
            findViewById<TitleText>(R.id.item_tradeTimes).setContent(
                substr(transportLineNode, "startTime", 0, 10) + "~" + substr(
                    transportLineNode,
                    "endTime",
                    0,
                    10
                )
            )
            // specialRequire is used only as a non-empty test. The text shown comes from the
            // specialRequireName array, joined with commas. When the test fails, the whole item is
            // hidden.
            if (getString(transportNode, "specialRequire") != null && getString(
                    transportNode,
                    "specialRequire"
                )!!.length > 0
            ) {

                val specialRequireNode = transportNode.getAsJsonArray("specialRequireName")
                val specialRequire = formatToString(specialRequireNode, ",")
                findViewById<TitleText>(R.id.item_specialRequire).setContentVisible(
                    specialRequire
                )
            } else {
                findViewById<TitleText>(R.id.item_specialRequire).visibility = View.GONE
            }

            findViewById<TitleText>(R.id.item_bespokeCash).setContent(
                getString(
                    breakNode,
                    "bespokeCash"
                ) + "元"
            )
            findViewById<TitleText>(R.id.item_breakCash).setContent(
                getString(
                    breakNode, "breakCash"
                ) + "元"
            )


            // linePrice is per product unit, and preLinePrice is per unit per kilometre. The unit
            // labels below build "元/" plus unitName, with "公里" added for the second.
            findViewById<TextView>(R.id.tx_linePrice).text = getString(transportLineNode, "linePrice")
            findViewById<TextView>(R.id.tx_preLinePrice).text =
                getString(transportLineNode, "preLinePrice")
            findViewById<TextView>(R.id.tx_linePrice_unit).text =
                "元/" + getString(productNode, "unitName")
            findViewById<TextView>(R.id.tx_preLinePrice_unit).text =
                "元/" + getString(productNode, "unitName") + "公里"

            // Vehicle types are joined with "、" on one line. Varieties are joined with newlines,
            // so each one takes its own line.
            val vehicleTypeNode = transportNode.getAsJsonArray("vehicleTypeName")
            val vehicleType = formatToString(vehicleTypeNode, "、")
            findViewById<FormItem>(R.id.item_vehicleTypeName).setContent(vehicleType)

            val vehicleVarietyNode = transportNode.getAsJsonArray("vehicleVarietyName")
            val vehicleVariety = formatToString(vehicleVarietyNode, "\n")

            findViewById<FormItem>(R.id.item_vehicleVarietyName).setContent(vehicleVariety)

            findViewById<FormItem>(R.id.item_loadCost).setContentVisible(
                getString(
                    transportLineNode, "loadCost"
                ), "元"
            )
            findViewById<FormItem>(R.id.item_unloadCost).setContentVisible(
                getString(
                    transportLineNode, "unloadCost"
                ), "元"
            )
            // poundBill 1 shows one weighbridge ticket. Every other value shows two.
            findViewById<FormItem>(R.id.item_poundBill).setContent(
                if (getInt(
                        transportNode, "poundBill"
                    ) == 1
                ) "一张磅单" else "两张磅单"
            )

            // Each deduction goes to views by its deductionRule: 1 is a fixed amount, 2 is lost
            // tons (amount plus tons exempt from deduction), 3 is extra tons (same two fields).
            // Other rule values are ignored. If two entries share a rule, the later one overwrites
            // the same views.
            for (deductionNode in contractInfoVo.getAsJsonArray("deductions")) {
                val deductionNode = deductionNode.asJsonObject
                log("deductionRule", getInt(deductionNode, "deductionRule"))
                when (getInt(
                    deductionNode, "deductionRule"
                )) {
                    1 -> {
                        findViewById<FormItem>(R.id.item_fixedDeductionMoney).setContentVisible(
                            getString(
                                deductionNode,
                                "deductionMoney"
                            ), "元"
                        )
                    }
                    2 -> {
                        findViewById<FormItem>(R.id.item_loseTonsDeductionMoney).setContentVisible(
                            getString(
                                deductionNode,
                                "deductionMoney"
                            ), "元"
                        )
                        findViewById<FormItem>(R.id.item_loseTonsNoDeductionTon).setContentVisible(
                            getString(
                                deductionNode,
                                "noDeductionTon"
                            ), "吨"
                        )
                    }
                    3 -> {
                        findViewById<FormItem>(R.id.item_increaseTonsDeductionMoney).setContentVisible(
                            getString(
                                deductionNode,
                                "deductionMoney"
                            ), "元"
                        )
                        findViewById<FormItem>(R.id.item_increaseTonsNoDeductionTon).setContentVisible(
                            getString(
                                deductionNode,
                                "noDeductionTon"
                            ), "吨"
                        )
                    }

                }
            }


            findViewById<FormItem>(R.id.item_description).setContentVisible(
                getString(
                    productNode,
                    "description"
                ), ""
            )
            findViewById<TextView>(R.id.tx_serialNumber).text = getString(it, "serialNumber")

            // eventVoList may be missing or JSON null, and both cases skip the loop. The buttons
            // are only ever made visible here, never hidden. A RETURNED event shows the
            // unsubscribe button, a SIGNED event shows the breach button, and both can appear
            // together.
            if (it.has("eventVoList") && !it.get("eventVoList").isJsonNull) {
                val eventVoList = it.getAsJsonArray("eventVoList")
                log(eventVoList)
                for (event in eventVoList) {
                    val event = event.asJsonObject
                    if (getString(event, "key") == "RETURNED") {
                        findViewById<Button>(R.id.bn_unsubscribe).visibility = View.VISIBLE
                    }
                    if (getString(event, "key") == "SIGNED") {
                        findViewById<Button>(R.id.bn_contract).visibility = View.VISIBLE
                    }


                }
            }


        }


    }

    override fun initViews() {
        // The offered count and company block are always hidden on this screen, whatever the
        // layout's defaults are.
        findViewById<TextView>(R.id.tx_offeredNum).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ly_company).visibility = View.GONE
        // While the scroll offset is above 100 dp, converted to pixels, the floating bn_top button
        // shows. At 100 dp or less it is gone, so it appears only after the user has scrolled past
        // the top section.
        findViewById<ScrollView>(R.id.ly_scroll).setOnScrollChangeListener(
            View.OnScrollChangeListener { v, _, scrollY, _, _ ->
                if (scrollY > DensityUtil.dp2px(100f))
                    findViewById<FrameLayout>(R.id.bn_top).visibility = View.VISIBLE
                else
                    findViewById<FrameLayout>(R.id.bn_top).visibility = View.GONE
            })
        // One dialog instance serves both unsubscribe and breach. It is lateinit, so the click
        // handlers rely on initViews having run first.
        confirmDialog = ConfirmDialog(this, R.layout.dialog_confirm)
    }

    @OnClick(id = "bn_top")
    fun onTop() {
        // Scrolls back to the start. After that, the scroll listener hides bn_top again.
        findViewById<ScrollView>(R.id.ly_scroll).smoothScrollTo(0, 0)
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_unsubscribe")
    fun unsubscribe() {
        // init is called again on each click, so the dialog shows the text of whichever action was
        // tapped last, not a setup from an earlier tap.
        confirmDialog.init {
            // The last lambda runs only when the user confirms. It sends the unsubscribe request,
            // and the callback's status code picks the toast: 200 means success, any other code
            // means failure. The toast is passed the activity's handler because the callback may
            // not run on the main thread.
            confirmDialog.initText(it, "退订", "如选择退订，本次订单终止，您被冻结的预约金将不予退还，具体以平台公布的相应规则为准", "考虑一下", "退订", {
                val serialNumber = intent.getStringExtra("serialNumber")!!
                freightManageViewModel.unsubscribe(serialNumber) {
                    toast(this, if (it == 200) "退订成功" else "退订失败", handler)
                }
            })
            // The confirm button's background is set after initText, so the orange styling is
            // applied on top of whatever init and initText set up.
            it.findViewById<TextView>(R.id.confirm_button)
                .setBackgroundResource(R.drawable.bk_orange_corner4)
        }
        // Shown only after init and initText, so the user never sees an unconfigured dialog.
        confirmDialog.show()
    }

    @OnClick(id = "bn_contract")
    fun breach() {
        // Follows the same flow as unsubscribe, but the confirmation calls breach. The warning
        // says the frozen deposit (保证金) is forfeited, where unsubscribe warns about the booking
        // money (预约金).
        confirmDialog.init {
            confirmDialog.initText(it, "违约", "如选择违约，本次订单终止，您被冻结的保证金将不予退还，具体以平台公布的相应规则为准", "考虑一下", "违约", {
                val serialNumber = intent.getStringExtra("serialNumber")!!
                freightManageViewModel.breach(serialNumber) {
                    // As with unsubscribe, only status 200 counts as success, and any other code
                    // shows the failure toast.
                    toast(this, if (it == 200) "违约成功" else "违约失败", handler)
                }
            })
            it.findViewById<TextView>(R.id.confirm_button)
                .setBackgroundResource(R.drawable.bk_orange_corner4)
        }
        confirmDialog.show()
    }


}
