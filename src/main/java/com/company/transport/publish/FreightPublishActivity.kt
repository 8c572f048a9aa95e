/*
 * Runs the freight publish form. initViewModel writes default times into FreightPublishViewModel,
 * and initValidate binds form views to its JSON fields. Clicks, text edits and activity results
 * write values back through viewModel.set or setTransportLine. The @ObserveMethod handlers then
 * redraw the form and call check(), which enables or disables the submit button. Route rows are
 * WayItem views rebuilt on each transportLines emission, while notifyWayItems refreshes existing
 * rows in place. onSave stores a draft, and onSubmit opens a preview whose result codes either
 * clear this form or close it.
 */
package com.company.transport.publish

import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.ObserveMethod
import com.company.core.annotation.ObserveViewModel
import com.company.core.annotation.OnClick
import com.company.core.annotation.OnTextChanged
import com.company.core.base.BaseActivity
import com.company.core.component.ConfirmDialog
import com.company.core.component.FormCustom
import com.company.core.component.FormItem
import com.company.core.component.FormLabel
import com.company.core.component.Validate
import com.company.core.util.DateUtil
import com.company.core.util.double
import com.company.core.util.formatTo
import com.company.core.util.getDouble
import com.company.core.util.getLong
import com.company.core.util.getString
import com.company.core.util.has
import com.company.core.util.log
import com.company.core.util.string
import com.company.core.util.substr
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.city.CityActivity
import com.company.transport.city.CityViewModel
import com.company.transport.component.DialogFleetDriver
import com.company.transport.component.DialogTimes
import com.company.transport.component.WayItem
import com.company.transport.entity.Fleet
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class FreightPublishActivity : BaseActivity(R.layout.activity_freight_publish) {
    companion object {
        /**
         * Set in onResume only while empty and cleared in onDestroy only if it still points to
         * this activity, so destroying a second instance leaves another activity's reference in
         * place.
         */
        var instance: FreightPublishActivity? = null
    }
    @ObserveViewModel
    lateinit var viewModel: FreightPublishViewModel
    lateinit var cityViewModel: CityViewModel
    lateinit var freightFleetViewModel: FreightFleetViewModel

    internal lateinit var confirmDialog: ConfirmDialog
    private lateinit var timesDialog: DialogTimes
    private lateinit var fleetDialog: DialogFleetDriver
    /**
     * Passed to DialogTimes, the one time picker reused for all three date fields.
     */
    private val theme = "orange"
    private val validate = Validate()
    /**
     * Starts true so back exits at once. check() sets it false once transportInfoVo holds any key,
     * such as the defaults from initViewModel, and only a save returning code 200 sets it true
     * again.
     */
    var isSave = true

    override fun onResume() {
        super.onResume()
        if (instance === null) instance = this
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(FreightPublishViewModel::class.java)
        cityViewModel = ViewModelProvider(this).get(CityViewModel::class.java)
        freightFleetViewModel = ViewModelProvider(this).get(FreightFleetViewModel::class.java)
        // bespokeEndTime gets " 00:00:00" appended to DateUtil.stringDate(7), so that call must
        // return a date-only string to match the full pattern used for bespokeStartTime.
        viewModel.set(viewModel.transportInfoVo, "bespokeEndTime", DateUtil.stringDate(7) + " 00:00:00")
        viewModel.set(viewModel.transportInfoVo, "bespokeStartTime", DateUtil.now("yyyy-MM-dd HH:mm:ss"))
        viewModel.set(viewModel.transportInfoVo, "transportStartTime", DateUtil.stringDate(9))
        viewModel.set(viewModel.transportInfoVo, "transportEndTime", DateUtil.stringDate(10))
        // Type 2 is also written again on every edit of splitProfitPercent, so the value never
        // drifts from this default.
        viewModel.set(viewModel.splitProfit, "splitProfitType", 2)
        // When opened from "manage", serialNumber is required (!! throws if absent), and the
        // fetched detail is passed to initData after the defaults above were already written.
        if (intent.getStringExtra("from") == "manage") {
            val serialNumber = intent.getStringExtra("serialNumber")!!
            viewModel.getDetail(serialNumber) {
                log("详情回显", it)
                viewModel.initData(it)
            }
        }
    }

    override fun initViews() {
        timesDialog = DialogTimes(this, theme)
        fleetDialog = DialogFleetDriver(this)
        fleetDialog.initViewModel(freightFleetViewModel)
        confirmDialog = ConfirmDialog(this, R.layout.dialog_confirm)
        // Confirm runs onSave, which closes the screen only after a save returns 200; cancel
        // closes the dialog and finishes without saving.
        confirmDialog.init {
            confirmDialog.initText(it,
                title = "中断发布",
                content = "退出前确定保存该信息吗?",
                cancelText = "取消",
                confirmText = "确定",
                onConfirm = {
                    onSave()
                },
                onCancel = {
                    confirmDialog.close()
                    finish()
                }
            )
            // The confirm button is recoloured to match the orange theme used by the submit
            // button.
            val button = it.findViewById<View>(R.id.confirm_button)
            button.setBackgroundResource(R.drawable.bk_orange_corner4)
        }
    }

    override fun initValidate() {
        // Each entry ties a field key to its backing JsonObject and view. Custom rules return ""
        // when valid and a message otherwise, and an empty value passes every custom rule.
        validate.add<FormItem>("bespokeEndTime", viewModel.transportInfoVo, findViewById(R.id.item_bespokeEndTime))
        validate.add<FormCustom>("transportStartTime", viewModel.transportInfoVo, findViewById(R.id.item_tradeTimes))
        validate.add<FormCustom>("transportEndTime", viewModel.transportInfoVo, findViewById(R.id.item_tradeTimes))
        // Inclusive range: "0.5" and "11" fail, while "1" and "10" pass.
        validate.add<FormLabel>("bespokePercent", viewModel.transportInfoVo, findViewById(R.id.item_bespokePercent), { it ->
            if (it.isEmpty()) {
                ""
            } else {
                val value = it.toDouble()
                if (value in 1.0..10.0) {
                    ""
                } else {
                    "预约金比例范围1~10%"
                }
            }
        }, null, true)
        // Checked against the stored bespokePercent. With bespokePercent 5, a breakPercent of 3 is
        // in 1..50 but fails as less than 5, while 5 passes. If bespokePercent is 0 or unset, only
        // the range applies.
        validate.add<FormLabel>("breakPercent", viewModel.transportInfoVo, findViewById(R.id.item_breakPercent), { it ->
            if (it.isEmpty()) {
                ""
            } else {
                val value = it.toDouble()
                if (value in 1.0..50.0) {
                    val bespokePercent = viewModel.transportInfoVo.double("bespokePercent")
                    if (bespokePercent > 0 && value < bespokePercent) {
                        "保证金比例必须大于等于预约金比例"
                    } else {
                        ""
                    }
                } else {
                    "保证金比例范围1~50%"
                }
            }
        }, null, true)
        validate.add<FormItem>("agentId", viewModel.transportInfoVo, findViewById(R.id.item_agentId))
        // Range 0 to 30 inclusive. The second lambda makes the rule apply only while the view is
        // not GONE, and onActivityResult hides it for fleets whose isVirtual is not 1.
        validate.add<FormLabel>("splitProfitPercent", viewModel.splitProfit, findViewById(R.id.item_splitProfitPercent), { it ->
            if (it.isEmpty()) {
                ""
            } else {
                val value = it.toDouble()
                if (value in 0.0..30.0) {
                    ""
                } else {
                    "车队利润比例范围0.00~30.00%"
                }
            }
        }, {
            findViewById<FormLabel>(R.id.item_splitProfitPercent).visibility != View.GONE
        }, true)
    }

    /**
     * A transport line fails if either address name is empty or linePrice is exactly 0.0. Only
     * that line result is returned; the validator result affects the button state but not the
     * return value.
     */
    fun check() : Boolean {
        var checkTransportLines = true
        viewModel.transportLines.value!!.forEach {
            val obj = it.asJsonObject
            val loadAddressName = obj.getString("loadAddressName")
            // The flag can only drop from true to false, so one bad line fails the whole list no
            // matter what follows.
            checkTransportLines = if (loadAddressName.isNullOrEmpty()) false else checkTransportLines
            val unloadAddressName = obj.getString("unloadAddressName")
            checkTransportLines = if (unloadAddressName.isNullOrEmpty()) false else checkTransportLines
            val linePrice = obj.getDouble("linePrice")
            checkTransportLines = if (linePrice == 0.0) false else checkTransportLines
        }
        // bn_submit is enabled and orange only when both the validator and every line pass;
        // otherwise it turns gray and disabled.
        if (validate.checkNotError() && checkTransportLines) {
            findViewById<Button>(R.id.bn_submit).setBackgroundResource(R.drawable.bk_orange_corner4)
            findViewById<Button>(R.id.bn_submit).isEnabled = true
        } else {
            findViewById<Button>(R.id.bn_submit).setBackgroundResource(R.drawable.bk_lightgray_corner4)
            findViewById<Button>(R.id.bn_submit).isEnabled = false

        }
        val value = viewModel.transportInfoVo.value!!
        val set = value.keySet()
        // This only ever clears isSave; setting it back to true is left to onSave.
        if (set.isNotEmpty()) {
            isSave = false
        }
        return checkTransportLines
    }

    @ObserveMethod("transportLines")
    fun observeWay(it: JsonArray) {
        // All rows are rebuilt from scratch, and each row's callbacks capture the position it was
        // built at. That index stays correct only while every change to the list produces a fresh
        // transportLines emission.
        findViewById<LinearLayout>(R.id.ly_way).removeAllViews()
        // The last WayItem argument is true only for the row at index 4, the fifth row.
        it.forEachIndexed { position, element ->
            val item = WayItem(this, element.asJsonObject, position, cityViewModel, viewModel, position == 4)
            findViewById<LinearLayout>(R.id.ly_way).addView(item)
            item.setAddCallback {
                viewModel.addWay()
            }
            item.setDeleteCallback {
                viewModel.removeWay(position)
                toast(this, "删除成功")
            }
            item.setLoadAddressCallback {
                // Request code 0 marks a load address and 1 an unload address. The row index
                // travels in the "index" extra, and onActivityResult reads it back from the result
                // data.
                startActivityForResult(Intent(this, CityActivity::class.java).apply {
                    putExtra("index", position)
                }, 0)
            }
            item.setUnloadAddressCallback {
                startActivityForResult(Intent(this, CityActivity::class.java).apply {
                    putExtra("index", position)
                }, 1)
            }
            // Only the last row shows the add control.
            if (position == it.size() - 1) {
                item.showAdd(true)
            } else {
                item.showAdd(false)
            }
        }
        check()
    }

    @ObserveMethod("transportInfoVo")
    fun observeTransportInfoVo(it: JsonObject) {
        val length = it.getString("bespokeEndTime").length
        if (length > 0) {
            // The first 13 characters of a "yyyy-MM-dd HH:mm:ss" value keep "yyyy-MM-dd HH", and
            // "时" is appended so the field shows the hour.
            findViewById<FormItem>(R.id.item_bespokeEndTime).setContent(it.substr("bespokeEndTime", 0, 13) + "时")
        }
        // Cut to 10 characters, the date part only, since the trade pickers hide the time.
        findViewById<TextView>(R.id.tx_transportStartTime).text = it.substr("transportStartTime", 0, 10)
        findViewById<TextView>(R.id.tx_transportEndTime).text = it.substr("transportEndTime", 0, 10)
        if (it.getString("transportStartTime").isNotEmpty()) {
            findViewById<TextView>(R.id.tx_transportStartTime).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        } else {
            findViewById<TextView>(R.id.tx_transportStartTime).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
        }
        if (it.getString("transportEndTime").isNotEmpty()) {
            findViewById<TextView>(R.id.tx_transportEndTime).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        } else {
            findViewById<TextView>(R.id.tx_transportEndTime).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
        }
        val agentName = it.getString("agentName")
        // The fleet summary and ly_fleet section appear once an agent is chosen; nothing here
        // hides them again.
        if (agentName.isNotEmpty()) {
            findViewById<FormItem>(R.id.item_agentId).setContent(agentName)
            findViewById<FormLabel>(R.id.item_person).setContent(it.getString("totalPerson"))
            findViewById<FormLabel>(R.id.item_overallLoad).setContent(it.getString("overallLoad"))
            findViewById<LinearLayout>(R.id.ly_fleet).visibility = View.VISIBLE
        }
        findViewById<FormLabel>(R.id.item_bespokePercent).setContentIfNotEqual(it.getString("bespokePercent"))
        findViewById<FormLabel>(R.id.item_breakPercent).setContentIfNotEqual(it.getString("breakPercent"))
        // Set unconditionally, so overallLoad refreshes even when agentName is empty.
        findViewById<FormLabel>(R.id.item_overallLoad).setContent(it.getString("overallLoad"))
        check()
    }

    @ObserveMethod("splitProfit")
    fun observeSplitProfit(it: JsonObject) {
        findViewById<FormLabel>(R.id.item_splitProfitPercent).setContentIfNotEqual(it.getString("splitProfitPercent"))
        check()
    }

    /**
     * Every pick also resets bespokeStartTime to the current moment, so the start time reflects
     * the last pick, not when the screen opened.
     */
    @OnClick(id="item_bespokeEndTime") fun onBespokeEndTime() {
        timesDialog.setTitle("接单截止时间")
        timesDialog.clear()
        timesDialog.showTime = true
        timesDialog.initTimes(DialogTimes.DAY, 20, 1)
        timesDialog.setCallback {
            viewModel.set(viewModel.transportInfoVo, "bespokeEndTime", it)
            viewModel.set(viewModel.transportInfoVo, "bespokeStartTime", DateUtil.now("yyyy-MM-dd HH:mm:ss"))
        }
        timesDialog.show()
    }
    /**
     * timesDialog is shared, so title, callback and limits are reset on each open. Confirming a
     * start date chains straight into showTradeEndTimes, and the earliest selectable start is the
     * day after bespokeEndTime when one is set.
     */
    @OnClick(id="item_tradeTimes") fun showTradeStartTimes() {
        timesDialog.setTitle("运输开始时间")
        timesDialog.clear()
        timesDialog.setConfirmText("选择运输结束时间")
        timesDialog.setCallback {
            viewModel.set(viewModel.transportInfoVo, "transportStartTime", it)
            showTradeEndTimes()
        }
        timesDialog.hideTime()
        if (viewModel.transportInfoVo.has("bespokeEndTime")) {
            val minDate = DateUtil.stringTomorrow(viewModel.transportInfoVo.string("bespokeEndTime"))
            timesDialog.initTimes(minDate, DialogTimes.YEAR, 1)
        } else {
            timesDialog.initTimes(DialogTimes.YEAR, 1)
        }
        timesDialog.show()
    }
    private fun showTradeEndTimes() {
        timesDialog.setTitle("运输结束时间")
        timesDialog.clear()
        // The earliest end date is the day after transportStartTime, and setPrevious lets the user
        // step back to the start picker.
        timesDialog.setCallback { viewModel.set(viewModel.transportInfoVo, "transportEndTime", it) }
        timesDialog.setPrevious { showTradeStartTimes() }
        timesDialog.hideTime()
        if (viewModel.transportInfoVo.has("transportStartTime")) {
            val minDate = viewModel.transportInfoVo.string("transportStartTime")
            timesDialog.initTimes(DateUtil.stringTomorrow(minDate), DialogTimes.YEAR, 1)
        } else {
            timesDialog.initTimes(DialogTimes.YEAR, 1)
        }
        timesDialog.show()
    }

    @OnTextChanged(id="item_bespokePercent") fun onBespokePercent(it: String) {
        // Text starting with "." is not stored; the field is rewritten without the dot, so ".5"
        // becomes "5" and the resulting change event stores that cleaned value.
        if (!it.startsWith(".")) {
            viewModel.set(viewModel.transportInfoVo, "bespokePercent", it)
            // Rows are refreshed in place because WayItem displays values derived from these
            // percentages via getTransportLine.
            notifyWayItems()
        } else {
            findViewById<FormLabel>(R.id.item_bespokePercent).setContent(it.substring(1), false)
        }
    }
    @OnTextChanged(id="item_breakPercent") fun onBreakPercent(it: String) {
        if (!it.startsWith(".")) {
            viewModel.set(viewModel.transportInfoVo, "breakPercent", it)
            notifyWayItems()
        } else {
            findViewById<FormLabel>(R.id.item_breakPercent).setContent(it.substring(1), false)
        }
    }
    @OnClick(id="item_agentId") fun onAgentId() {
        startActivityForResult(Intent(this, FreightFleetActivity::class.java), 206)
    }
    @OnTextChanged(id="item_splitProfitPercent") fun onSplitProfitPercent(it: String) {
        log("onSplitProfitPercent-----splitProfitPercent- $it")
        // Unlike the two percentage fields, a leading "." is stored as typed here.
        viewModel.set(viewModel.splitProfit, "splitProfitPercent", it)
        viewModel.set(viewModel.splitProfit, "splitProfitType", 2)
        notifyWayItems()
    }
    @OnClick(id="tx_fleet_more") fun onFleetMore() {
        // The fleet member dialog loads members for the agent chosen in the 206 result.
        val agentId = viewModel.transportInfoVo.value!!.getLong("agentId")
        fleetDialog.show(agentId)
    }

    /**
     * Branches on resultCode, not requestCode: 206 is a chosen fleet, 1003 a chosen city, 201 a
     * reset after preview and 202 a close. Only the city branch uses requestCode to tell load from
     * unload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 206) {
            // The "data" extra is a JSON string parsed into Fleet. Fixed values for transportWay,
            // productCategory, agentType and truckType are written along with the fleet's own
            // fields.
            val obj = JsonParser.parseString(data?.getStringExtra("data")).asJsonObject
            val fleet = obj.formatTo(Fleet::class.java)
            viewModel.set(viewModel.transportInfoVo, "transportWay", 1)
            viewModel.set(viewModel.transportInfoVo, "productCategory", 0)
            viewModel.set(viewModel.transportInfoVo, "agentType", 2)
            viewModel.set(viewModel.transportInfoVo, "agentId", fleet.id)
            viewModel.set(viewModel.transportInfoVo, "truckType", 2)
            viewModel.set(viewModel.transportInfoVo, "agentName", fleet.name)
            viewModel.set(viewModel.transportInfoVo, "agentNumber", fleet.number)
            viewModel.set(viewModel.transportInfoVo, "totalPerson", fleet.totalPerson)
            viewModel.set(viewModel.transportInfoVo, "overallLoad", fleet.overallLoad)
            // splitProfitPercent is cleared and hidden unless isVirtual is 1.
            findViewById<FormLabel>(R.id.item_splitProfitPercent).visibility = if (fleet.isVirtual == 1) View.VISIBLE else View.GONE
            // Clearing the value stops a hidden field from carrying a stale percentage into the
            // saved entity.
            if (fleet.isVirtual != 1) {
                viewModel.set(viewModel.splitProfit, "splitProfitPercent", "")
            }
            notifyWayItems()
        }
        if (resultCode == 1003) {
            // Both "names" and "codes" are required; a missing extra throws.
            val name = data?.getStringExtra("names")!!
            val codes = data?.getStringExtra("codes")!!
            val intExtra = data?.getIntExtra("index", 0)!!
            if (requestCode == 0) {
                // The name and code are stored and shown first. getLocation then fills the
                // coordinates later as "[lng,lat]", for example "[116.4,39.9]", and check() runs
                // before those coordinates arrive.
                viewModel.setTransportLine("loadAddressName", name, intExtra)
                viewModel.setTransportLine("loadAddress", codes, intExtra)
                notifyWayItems()
                viewModel.getLocation(name) { lng, lat ->
                    viewModel.setTransportLine("loadLatitudeLongitude", "[$lng,$lat]", intExtra)
                    notifyWayItems()
                }
                check()
            }
            if (requestCode == 1) {
                viewModel.setTransportLine("unloadAddressName", name, intExtra)
                viewModel.setTransportLine("unloadAddress", codes, intExtra)
                notifyWayItems()
                viewModel.getLocation(name) { lng, lat ->
                    viewModel.setTransportLine("unloadLatitudeLongitude", "[$lng,$lat]", intExtra)
                    notifyWayItems()
                }
                check()
            }
        }
        if (resultCode == 201) {
            // Clears the view model and every displayed field, and restores the fleet link label.
            // The ly_way rows are left for the next transportLines emission to rebuild.
            viewModel.reset()
            findViewById<FormItem>(R.id.item_bespokeEndTime).setContent("")
            findViewById<TextView>(R.id.tx_transportStartTime).text = ""
            findViewById<TextView>(R.id.tx_transportEndTime).text = ""
            findViewById<FormLabel>(R.id.item_bespokePercent).setContent("")
            findViewById<FormLabel>(R.id.item_breakPercent).setContent("")
            findViewById<FormItem>(R.id.item_agentId).setContent("")
            findViewById<FormLabel>(R.id.item_splitProfitPercent).setContent("")
            findViewById<FormLabel>(R.id.item_person).setContent("")
            findViewById<FormLabel>(R.id.item_overallLoad).setContent("")
            findViewById<TextView>(R.id.tx_fleet_more).text = "查看车队成员"
        }
        if (resultCode == 202) {
            finish()
        }
    }
    /**
     * Child index equals line index because observeWay adds only WayItems, in list order.
     */
    private fun notifyWayItems() {
        val layout = findViewById<LinearLayout>(R.id.ly_way)
        layout.children.forEachIndexed { index, it ->
            if (it is WayItem) {
                it.notifyDataChanged(viewModel.getTransportLine(index))
            }
        }
    }
    /**
     * Per-line checks show a toast for the first gap found and return from onSave itself, since
     * forEach is inline.
     */
    @OnClick(id="bn_save") fun onSave() {
        viewModel.transportLines.value!!.forEach {
            val obj = it.asJsonObject
            val loadAddressName = obj.getString("loadAddressName")
            if (loadAddressName.isNullOrEmpty()) {
                toast(this, "请选择装货地")
                return
            }
            val unloadAddressName = obj.getString("unloadAddressName")
            if (unloadAddressName.isNullOrEmpty()) {
                toast(this, "请选择卸货地")
                return
            }
            val linePrice = obj.getDouble("linePrice")
            if (linePrice == 0.0) {
                toast(this, "请输入运输单价")
                return
            }
        }
        // validate.check(true) runs first; if it fails, check() and the save request are skipped.
        if (validate.check(true) && check()) {
            viewModel.call = false
            viewModel.dataResult {
                runOnUiThread {
                    // The save button stays disabled until the response arrives, which blocks
                    // duplicate requests. Button changes go through runOnUiThread so the view is
                    // updated on the main thread.
                    findViewById<Button>(R.id.bn_save).isEnabled = false
                }
                viewModel.save {code: Int, msg: String ->
                    if (code == 200) {
                        // Marking the draft saved lets the screen finish without the exit
                        // confirmation.
                        isSave = true
                        toast(this, "保存成功", handler)
                        finish()
                    } else {
                        toast(this, msg, handler)
                    }
                    runOnUiThread {
                        findViewById<Button>(R.id.bn_save).isEnabled = true
                    }
                }
            }
        }
    }
    @OnClick(id="bn_submit") fun onSubmit() {
        // No validation happens here; it relies on bn_submit being enabled only after check()
        // passes. The preview reports back through result codes 201 and 202.
        viewModel.dataResult {
            startActivityForResult(
                Intent(this, FreightPreviewActivity::class.java).apply {
                    putExtra("data", viewModel.createEntity().toString())
                    putExtra("from", intent.getStringExtra("from"))
                },
                201
            )
        }
    }
    /**
     * The on-screen back button and system back share this path, asking to save only when isSave
     * is false.
     */
    @OnClick(id="bn_back") override fun onBackPressed() {
        if (!isSave) {
            confirmDialog.show()
        } else {
            finish()
        }
    }
    /**
     * Clears the route rows and view model but leaves the form fields' displayed text as it is.
     */
    fun reset() {
        findViewById<LinearLayout>(R.id.ly_way).removeAllViews()
        viewModel.reset()
    }

}
