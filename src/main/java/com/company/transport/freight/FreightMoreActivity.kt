/*
 * Shows one freight order's detail screen. initViewModel fetches the order JSON by the
 * serialNumber extra, stores it in data, and hands it to initManageMore. initManageMore fills the
 * views from the first transportInfoVos entry, its transport lines, teamInfo, the order status and
 * the eventVoList, and those decide which action buttons appear. The click handlers all read the
 * stored data, so they rely on the fetch callback having run. The one ConfirmDialog is reused by
 * delete, unsubscribe and breach, each setting its text and confirm action again before showing
 * it.
 */
package com.company.transport.freight

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.ConfirmDialog
import com.company.core.util.DateUtil
import com.company.core.util.DensityUtil
import com.company.core.util.getBigDecimal
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getLong
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.substr
import com.company.core.util.toFixString
import com.company.core.util.toast
import com.company.core.util.setViewVisible
import com.company.core.util.setDateBack
import com.company.transport.R
import com.company.transport.adapter.FleetDriverAdapter
import com.company.transport.component.FreightItem
import com.company.transport.entity.Driver
import com.company.transport.publish.FreightPreviewActivity
import com.company.transport.publish.FreightPublishActivity
import com.company.transport.publish.FreightPublishViewModel
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_freight_more.*

import java.util.Date

/**
 * 货源详情页
 */
class FreightMoreActivity : BaseActivity(R.layout.activity_freight_more) {

    lateinit var productViewModel: FreightViewModel
    lateinit var freightManageViewModel: FreightManageViewModel
    lateinit var freightPublishViewModel: FreightPublishViewModel
    lateinit var confirmDialog: ConfirmDialog
    /**
     * Assigned only in the getFreightMore callback; every click handler below reads it, and
     * onAttent also writes the new isFocus value back into it.
     */
    lateinit var data: JsonObject
    /**
     * Assigned only when teamInfo.tramUsers is not JSON null, so it may stay uninitialized.
     */
    lateinit var adapter: FleetDriverAdapter

    override fun initViewModel() {
        productViewModel = ViewModelProvider(this).get(FreightViewModel::class.java)
        freightManageViewModel = ViewModelProvider(this).get(FreightManageViewModel::class.java)
        freightPublishViewModel = ViewModelProvider(this).get(FreightPublishViewModel::class.java)
        // The when has only an else branch, so every value of from, null included, takes the same
        // fetch path.
        val from = intent.getStringExtra("from")
        // The serialNumber extra is required; the !! throws if it is missing.
        val serialNumber = intent.getStringExtra("serialNumber")!!
        when (from) {
            else -> { //订单管理、深链接进入
                // data is assigned before initManageMore runs, so the rendered views and later
                // click handlers use the same object.
                productViewModel.getFreightMore(serialNumber) {
                    data = it
                    initManageMore(it)
                }
            }
        }
    }

    override fun initViews() {
        confirmDialog = ConfirmDialog(this, R.layout.dialog_confirm)
        // The back-to-top button appears only after scrolling past 100dp, converted to pixels for
        // the current screen density.
        ly_scroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > DensityUtil.dp2px(100f)) {
                bn_top.visibility = View.VISIBLE
            } else {
                bn_top.visibility = View.GONE
            }
        }
    }


    //来自货源管理
    private fun initManageMore(data: JsonObject) {
        val orderStatusKey = data.getString("orderStatusKey")
        // Only the first transport info entry is shown; an empty array would throw here.
        val item = data.getAsJsonArray("transportInfoVos")[0].asJsonObject
        if (orderStatusKey == "ISSUED") {
            // Seconds left until the booking deadline, from whole seconds of each time, e.g.
            // deadline 10:00:00 with now 09:58:20 gives 100.
            val dateBack =
                DateUtil.date(item.getString("bespokeEndTime"), "yyyy-MM-dd HH:mm:ss").time / 1000 -
                        (Date().time / 1000)
            setDateBack(dateBack)
        } else {
            // The countdown and its label show only for ISSUED orders.
            tx_endTime.visibility = View.GONE
            tx_times_before.visibility = View.GONE
        }

        item_bespokeEndTime.setContent(item.getString("bespokeEndTime"))
        // substr keeps the first ten characters, the date part of a yyyy-MM-dd HH:mm:ss value, for
        // both ends of the range.
        item_tradeTimes.setContent(
            "${item.substr("transportStartTime", 0, 10)}" +
                    "~${item.substr("transportEndTime", 0, 10)}"
        )
        if (item.getInt("agentType") == 1) {
            item_expectProfit.visibility = View.GONE
        }

        // i is passed as the line index and then incremented, so after the first line it equals 1;
        // the block below runs for that line only.
        var i = 0
        item.getAsJsonArray("transportLines").forEach {
            val transportLine = it.asJsonObject
            val way = FreightItem(this, transportLine, i++, margin = true)
            ly_way.addView(way)
            if (i == 1) {
                // The bespoke, break and profit percentages come from the first transport line
                // alone.
                val breakInfo = transportLine.getAsJsonObject("breakInfo")
                item_bespokePercent.setContent("${breakInfo.getString("bespokePercent")}%")
                item_breakPercent.setContent("${breakInfo.getString("breakPercent")}%")

                // If splitProfit is absent or JSON null, item_expectProfit keeps its layout
                // content.
                if (item.has("splitProfit") && !item.get("splitProfit").isJsonNull) {
                    val splitProfit = item.getAsJsonObject("splitProfit")
                    val splitProfitPercent = splitProfit.getDouble("splitProfitPercent")
                    item_expectProfit.setContent("${toFixString(splitProfitPercent)}%")
                }
            }
        }

        val teamInfo = data.getAsJsonObject("teamInfo")

        // When tramUsers is JSON null, the driver list, adapter and vehicle count are left
        // untouched.
        if (!teamInfo.get("tramUsers").isJsonNull) {
            val tramUsers = teamInfo.getAsJsonArray("tramUsers")
            adapter = FleetDriverAdapter(this)
            ly_team.adapter = adapter
            val list = arrayListOf<Driver>()
            tramUsers.forEach {
                val info = it.asJsonObject
                log(info)
                list.add(
                    Driver(
                        id = info.getLong("id"),
                        name = info.getString("name"),
                        phone = info.getString("phone"),
                        defaultTransportation = info.getString("defaultTransportation"),
                        userAvatar = info.getString("userAvatar"),
                        transportationType = info.getString("transportationType"),
                        transportationCategory = info.getString("transportationCategory"),
                        load = info.getBigDecimal("load")
                    )
                )
            }
            // The list is given a fixed height of 132dp per driver, e.g. three drivers give 396dp
            // in pixels, so every row shows without inner scrolling.
            ly_team.layoutParams.height = (DensityUtil.dp2px(132f) * list.size).toInt()
            adapter.setList(list)

            item_number.setContent(tramUsers.size().toString() + "辆")
        }
        item_overallLoad.setContent(teamInfo.getString("overallLoad") + "吨")

        tx_serialNumber.text = data.getString("serialNumber")
        val statusKey = data.getString("orderStatusKey")
        val status = data.getString("orderStatus")
        tx_status.text = status
        log(statusKey)
        val from = intent.getStringExtra("from")
        // Unpublished or rejected orders hide the countdown; their delete, edit and publish
        // buttons show unless the screen was opened from follow.
        when (statusKey) {
            "NEW", "UNSOLD", "REJECTED" -> {
                setViewVisible(View.GONE, tx_endTime, tx_times_before)
                if (from != "follow")
                    setViewVisible(View.VISIBLE, bn_delete, bn_edit, bn_publish)
            }
        }

        // Rejected orders also show the reject reason in the tips banner.
        if (statusKey == "REJECTED") {
            val rejectReasons = data.getString("rejectReasons")
            tx_tips.text = rejectReasons
            ly_tips.visibility = View.VISIBLE
        }

        // isFocus 1 means followed; icon and text are set from the same check.
        bn_attent.setIcon(if (data.getInt("isFocus") == 1) R.drawable.ic_heart_full else R.drawable.ic_heart)
        bn_attent.setText(if (data.getInt("isFocus") == 1) "已关注" else "关注")

        if (from == "freight" || from == "follow") { //货源信息，关注进来
            ly_number.visibility = View.GONE //隐藏车辆信息
        }

        //事件
        if (data.has("eventVoList") && !data.get("eventVoList").isJsonNull) {
            val eventVoList = data.getAsJsonArray("eventVoList")
            log(eventVoList)

            eventVoList.forEach {
                val event = it.asJsonObject
                if (event.getString("key") == "RETURNED") { //取消订单
                    bn_unsubscribe.visibility = View.VISIBLE
                }
                if (event.getString("key") == "DELETE") {
                    bn_delete.visibility = View.VISIBLE
                }
                if (event.getString("key") == "ISSUED") {
                    bn_publish.visibility = View.VISIBLE
                }
                if (event.getString("key") == "SIGNED") {
                    bn_contract.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Passes the remaining seconds to the shared countdown helper and also sets an end listener on
     * tx_endTime; both paths leave the same end state: countdown hidden and the label showing
     * closed.
     */
    private fun setDateBack(dateBack: Long) {
        setDateBack(dateBack = dateBack, view = tx_endTime) {
            tx_endTime.visibility = View.GONE
            tx_times_before.text = "接单已截止"
        }

        tx_endTime.setOnCountdownEndListener {
            tx_times_before.text = "接单已截止"
            tx_endTime.visibility = View.GONE
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        this.finish()
    }

    @OnClick(id = "bn_top")
    fun onTop() {
        ly_scroll.smoothScrollTo(0, 0)
    }

    @OnClick(id = "tx_copy") //复制流水
    fun onCopy() {
        // Copies the serial number as shown on screen.
        val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cmb.setPrimaryClip(ClipData.newPlainText("Label", tx_serialNumber.text.toString()))
        this.toast("订单号已复制到剪切板")
    }

    @OnClick(id = "bn_delete") //删除订单
    fun delete() {
        // The shared dialog is rebuilt here so its text and confirm action are the delete ones.
        confirmDialog.init {
            confirmDialog.initText(
                it,
                title = "删除",
                content = "是否删除该订单?",
                cancelText = "考虑一下",
                confirmText = "删除",
                onConfirm = {
                val serialNumber = data.get("serialNumber").asString
                freightManageViewModel.delete(serialNumber) { code ->
                    toast(if (code == 200) "删除成功" else "删除失败", handler)
                    // The screen closes whether the delete succeeded or not.
                    finish()
                }
            })
        }
        confirmDialog.show()
    }

    @OnClick(id = "bn_publish") //发布
    fun publish() {
        // The view model is loaded from the current order and its entity is sent as a JSON string
        // in the data extra to the preview screen.
        freightPublishViewModel.initData(data)
        val intent = Intent(this, FreightPreviewActivity::class.java)
        val entity = freightPublishViewModel.createEntity()
        intent.putExtra("data", entity.toString())
        startActivity(intent)
    }

    @OnClick(id = "bn_edit")
    fun edit() {
        val intent = Intent(this, FreightPublishActivity::class.java)
        // The editor gets only the serial number plus from set to manage.
        intent.putExtra("serialNumber", data.getString("serialNumber"))
        intent.putExtra("from", "manage")
        startActivity(intent)
    }

    @OnClick(id = "bn_attent")
    fun onAttent() {
        // canFocus 0 blocks following and shows a real-name verification prompt instead.
        if (data.getInt("canFocus") == 0) {
            toast("请先进行实名认证")
            return
        }

        // The current state is captured before the request, so the callback toggles from the state
        // the user saw.
        val isFollow = data.getInt("isFocus") == 1
        productViewModel.attent(
            data.getString("serialNumber"),
            data.getLong("tlId"),
            !isFollow
        ) {
            if (it == 200) {
                bn_attent.setIcon(if (!isFollow) R.drawable.ic_heart_full else R.drawable.ic_heart)
                bn_attent.setText(if (!isFollow) "已关注" else "关注")
                // Updating data only on code 200 keeps the next tap toggling the right way after a
                // failure.
                data.addProperty("isFocus", if (!isFollow) 1 else 0)
                toast(if (!isFollow) "关注成功" else "取消关注成功", handler)
            } else {
                toast(if (!isFollow) "关注失败" else "取消关注失败", handler)
            }
        }
    }

    @OnClick(id = "bn_unsubscribe") //退订
    fun unsubscribe() {
        confirmDialog.init {
            confirmDialog.initText(
                it,
                title = "退订",
                content = "如选择退订，本次订单终止，您被冻结的预约金将不予退还，具体以平台公布的相应规则为准",
                cancelText = "考虑一下",
                confirmText = "退订",
                onConfirm = {
                freightManageViewModel.unsubscribe(data.getString("serialNumber")) {
                    // The screen stays open and data is not reloaded after unsubscribing.
                    toast(if (it == 200) "退订成功" else "退订失败", handler)
                }
            })
            // The confirm button gets the orange background for unsubscribe and breach.
            it.findViewById<TextView>(R.id.confirm_button)
                .setBackgroundResource(R.drawable.bk_orange_corner4)
        }
        confirmDialog.show()
    }

    @OnClick(id = "bn_contract") //合约
    fun breach() {
        confirmDialog.init {
            confirmDialog.initText(
                it,
                title = "违约",
                content = "如选择违约，本次订单终止，您被冻结的保证金将不予退还，具体以平台公布的相应规则为准",
                cancelText = "考虑一下",
                confirmText = "违约",
                onConfirm = {
                freightManageViewModel.breach(data.getString("serialNumber")) {
                    // As with unsubscribe, only a toast reports the result; the shown status is
                    // not refreshed.
                    toast(if (it == 200) "违约成功" else "违约失败", handler)
                }
            })
            it.findViewById<TextView>(R.id.confirm_button)
                .setBackgroundResource(R.drawable.bk_orange_corner4)
        }
        confirmDialog.show()
    }
}
