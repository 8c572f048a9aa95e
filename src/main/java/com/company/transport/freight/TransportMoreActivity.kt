/*
 * Shows the detail screen for one freight source, identified by the "serialNumber" and "tlId"
 * intent extras. The view model fetches the record, and initFreightMore fills the layout from the
 * returned JsonObject, which is then cached in data for later click handlers. initViews creates
 * the driver-list adapter, the scroll listener for the back-to-top button and the share dialog.
 * initFreightMore calls into adapter, so it depends on initViews having run before the load
 * callback fires. Handlers bound by @OnClick id strings cover inviting, going back, scrolling to
 * top, following and sharing, and the follow toggle reads and rewrites the cached isFocus.
 */
package com.company.transport.freight

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import cn.iwgang.countdownview.CountdownView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.FormItem
import com.company.core.component.ImageText
import com.company.core.component.Star
import com.company.core.component.TitleText
import com.company.core.config.SHARE_FREIGHT
import com.company.core.util.DensityUtil
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.formatToString
import com.company.core.util.getBigDecimal
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getLong
import com.company.core.util.getString
import com.company.core.util.setDateBack
import com.company.core.util.setIcon
import com.company.core.util.substr
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.adapter.FleetDriverAdapter
import com.company.transport.component.DialogShare
import com.company.transport.entity.Driver
import com.google.gson.JsonObject

/**
 * The layout is passed to BaseActivity, and the overridden initViewModel and initViews hooks do
 * all setup, so nothing here reads views before the base class runs those hooks.
 */
class TransportMoreActivity : BaseActivity(R.layout.activity_transport_more) {
    lateinit var viewModel: FreightViewModel
    lateinit var adapter: FleetDriverAdapter
    /**
     * Set only when getFreightMore returns, and onAttent writes the new isFocus back into it so
     * that a second tap starts from the updated state.
     */
    lateinit var data: JsonObject //源信息缓存
    private val preferences by lazy { SharedPreferencesUtils(this) }
    lateinit var shareDialog: DialogShare

    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(FreightViewModel::class.java)
        // The !! makes a missing serialNumber extra throw here, while a missing tlId falls back to
        // 0.
        val serialNumber = intent.getStringExtra("serialNumber")!!
        val tlId = intent.getLongExtra("tlId", 0)
        // The record is stored before rendering so that the click handlers can read the same
        // object the screen was built from.
        viewModel.getFreightMore(serialNumber, tlId) {
            data = it
            initFreightMore(data)
        }
    }

    override fun initViews() {
        adapter = FleetDriverAdapter(this)
        findViewById<RecyclerView>(R.id.ly_team).adapter = adapter
        // This runs on every scroll change, so bn_top appears once the view is scrolled past 100dp
        // and is hidden again when the user scrolls back above that point.
        findViewById<ScrollView>(R.id.ly_scroll).setOnScrollChangeListener { v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            if (scrollY > DensityUtil.dp2px(100f)) {//判断滚动距离
                findViewById<FrameLayout>(R.id.bn_top).visibility = View.VISIBLE
            } else {
                findViewById<FrameLayout>(R.id.bn_top).visibility = View.GONE
            }
        }


        //分享设置
        shareDialog = DialogShare(this)
        // init runs once here, and onShare only sets the URL and shows the dialog on each tap.
        shareDialog.init()
    }

    private fun initFreightMore(data: JsonObject) {
        // isFocus equal to 1 means the source is followed, and any other value shows the
        // unfollowed icon and label.
        findViewById<ImageText>(R.id.bn_attent).setIcon(if (data.getInt("isFocus") == 1) R.drawable.ic_heart_full else R.drawable.ic_heart)
        findViewById<ImageText>(R.id.bn_attent).setText(if (data.getInt("isFocus") == 1) "已关注" else "关注")
        setDateBack(data.getLong("dateback"))
        findViewById<TextView>(R.id.tx_bespokeCash).text = "司机已交预约金: ${data.getString("bespokeCash")}元"
        // The address parts come as a JSON array and are joined with single spaces.
        findViewById<TextView>(R.id.tx_loadFullAddress).text = formatToString(data.getAsJsonArray("loadAddressName"), " ")
        findViewById<TextView>(R.id.tx_unloadFullAddress).text = formatToString(data.getAsJsonArray("unloadAddressName"), " ")
        //运输信息
        findViewById<TitleText>(R.id.item_transportationType).setContent(data.getString("transportationCategory"))
        findViewById<TitleText>(R.id.item_transportationCategory).setContent(data.getString("transportationType"))
        findViewById<TitleText>(R.id.item_number).setContent("${data.getInt("number")}车")
        // Amounts above 10000 are shown in ten-thousands. For example, 25000.0 becomes "2.5万元",
        // while exactly 10000.0 stays "10000.0元" because the test is strictly greater.
        val num = data.getDouble("expectCost")
        if (num > 10000) {
            findViewById<TitleText>(R.id.item_expectCost).setContent("${num / 10000}万元")
        } else {
            findViewById<TitleText>(R.id.item_expectCost).setContent("${num}元")
        }
        // 1 is labelled as an individual and any other value as a fleet, but the fleet section
        // below is filled only when the value is exactly 2.
        val atType = data.getInt("agentType")
        findViewById<TitleText>(R.id.item_agentType).setContent(if (atType == 1) "个人" else "车队")
        findViewById<TitleText>(R.id.item_bespokeEndTime).setContent(data.getString("bespokeEndTime"))
        // Keeps the first ten characters of each timestamp and joins the start and end with "~".
        findViewById<TitleText>(R.id.item_tradeTimes).setContent("${data.substr("transportStartTime", 0, 10)}~${data.substr("transportEndTime", 0, 10)}")
        //押金说明设置
        val bespokeCash = data.getDouble("bespokeCash")
        if (bespokeCash > 10000) {
            findViewById<TitleText>(R.id.item_bespokeCash).setContent("${bespokeCash / 10000}万元")
        } else {
            findViewById<TitleText>(R.id.item_bespokeCash).setContent("${bespokeCash}元")
        }
        val breakCash = data.getDouble("breakCash")
        if (breakCash > 10000) {
            findViewById<TitleText>(R.id.item_breakCash).setContent("${breakCash / 10000}万元")
        } else {
            findViewById<TitleText>(R.id.item_breakCash).setContent("${breakCash}元")
        }
        findViewById<TextView>(R.id.tx_yuanChe).text = data.getString("yuanChe")

        //发布人信息设置
        if (data.getString("issueHeadPortrait").isNotEmpty())
            // The avatar is loaded only for a non-empty URL, cropped to a circle; otherwise the
            // image view keeps whatever the layout gives it.
            Glide.with(this).load(data.getString("issueHeadPortrait")).apply(RequestOptions.bitmapTransform(CircleCrop())).into(findViewById<ImageView>(R.id.im_issueHeadPortrait))
        findViewById<TextView>(R.id.tx_issueName).text = data.getString("issueName")
        // Rounds the rating to a whole number with %.0f and parses it back, so 3.6 becomes 4.
        findViewById<Star>(R.id.item_issueStar).setScore(String.format("%.0f", data.getDouble("issueStar")).toInt())

        //个人信息设置
        if (atType == 1) {
            findViewById<LinearLayout>(R.id.ly_person).visibility = View.VISIBLE
            // Read only for agentType 1, so this object is expected only on individual records.
            val vehicleInfo = data.getAsJsonObject("transportationInfo")
            setIcon(findViewById<ImageView>(R.id.im_car), vehicleInfo.getString("icon"))
            findViewById<TextView>(R.id.tx_mark).text = vehicleInfo.getString("mark")
            findViewById<FormItem>(R.id.item_vehicleTypeName).setContent(vehicleInfo.getString("transportationCategory"))
            findViewById<FormItem>(R.id.item_vehicleVarietyName).setContent(vehicleInfo.getString("transportationType"))
            findViewById<FormItem>(R.id.item_load).setContentVisible(vehicleInfo.getString("load"), "吨")
        }
        //车队信息设置
        if (atType == 2) {
            findViewById<LinearLayout>(R.id.ly_team_container).visibility = View.VISIBLE
            val teamInfo = data.getAsJsonObject("teamInfo")
            findViewById<FormItem>(R.id.item_overallLoad).setContent(teamInfo.getString("overallLoad") + "吨")
            val tramUsers = teamInfo.getAsJsonArray("tramUsers")
            // The header count is updated only when there are drivers; with an empty list the
            // layout's own text stays.
            if (tramUsers.size() > 0) {
                findViewById<TextView>(R.id.tx_fleet_info).text = "车队信息(${tramUsers.size()})"
            }
            val fleetDrivers = mutableListOf<Driver>()
            for (item in tramUsers) {
                val it = item.asJsonObject
                // Each tramUsers entry becomes one Driver: mark maps to defaultTransportation,
                // headPortrait maps to userAvatar, and every row gets the fixed "orange" theme.
                fleetDrivers.add(Driver(
                        id = it.getLong("id"),
                        name = it.getString("name"),
                        defaultTransportation = it.getString("mark"),
                        userAvatar = it.getString("headPortrait"),
                        transportationType = it.getString("transportationType"),
                        transportationCategory = it.getString("transportationCategory"),
                        load = it.getBigDecimal("load"),
                        theme = "orange"
                ))
            }
            // The height set right after this is computed from the same fleetDrivers size, so the
            // rows and the height stay in step.
            adapter.setList(fleetDrivers)
            //总高度为行高*行数
            findViewById<RecyclerView>(R.id.ly_team).layoutParams.height = DensityUtil.dp2px(132f) * fleetDrivers.size
        }
    }

    /**
     * Calls the utility overload with the countdown view. Both that lambda and the countdown-end
     * listener apply the same closed state, hiding the countdown and showing 接单已截止, so the screen
     * looks the same whichever one fires.
     */
    private fun setDateBack(dateback: Long) {
        setDateBack(dateback, findViewById<CountdownView>(R.id.tx_endTime)) {
            findViewById<CountdownView>(R.id.tx_endTime).visibility = View.GONE
            findViewById<TextView>(R.id.tx_times_before).text = "接单已截止"
        }
        findViewById<CountdownView>(R.id.tx_endTime).setOnCountdownEndListener {
            findViewById<CountdownView>(R.id.tx_endTime).visibility = View.GONE
            findViewById<TextView>(R.id.tx_times_before).text = "接单已截止"
        }
    }

    @OnClick(id = "bn_submit")
    fun onSubmit() {
        // Inviting is allowed only when the stored transportState is 1; any other value shows a
        // toast and stops here.
        if (preferences.transportState != 1) {
            toast(this, "您所在企业暂无运力邀约权限")
            return
        }
        val serialNumber = intent.getStringExtra("serialNumber")
        val tlId = intent.getLongExtra("tlId", 0)
        // This local intent shadows the activity's intent, which is why both extras are read from
        // the activity's intent on the lines above.
        val intent = Intent(this, SourceInviteActivity::class.java)
        intent.putExtra("serialNumber", serialNumber)
        intent.putExtra("tlId", tlId)
        startActivity(intent)
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_top")
    fun onTop() {
        // After scrolling back to the top, the scroll listener hides bn_top again once scrollY
        // falls to 100dp or below.
        findViewById<ScrollView>(R.id.ly_scroll).smoothScrollTo(0, 0)
    }

    @OnClick(id = "bn_attent")
    fun onAttent() {
        // data is assigned only in the getFreightMore callback, so this handler does nothing until
        // the detail has loaded. isAttend is captured before the request, and the callback uses it
        // to pick the new state.
        if (!::data.isInitialized) return
        val isAttend = data.getInt("isFocus") == 1
        // Requests the opposite of the cached state. The icon, label and cache change only when
        // the callback gets code 200, and any other code leaves everything as it was and only
        // shows a failure toast.
        viewModel.attent(data.getString("serialNumber"), data.getLong("tlId"), !isAttend) { code ->
            if (code == 200) {
                findViewById<ImageText>(R.id.bn_attent).setIcon(if (!isAttend) R.drawable.ic_heart_full else R.drawable.ic_heart)
                findViewById<ImageText>(R.id.bn_attent).setText(if (!isAttend) "已关注" else "关注")
                // Keeps the cache in sync so the next tap asks for the reverse change.
                data.addProperty("isFocus", if (!isAttend) 1 else 0)
                toast(this, if (!isAttend) "关注成功" else "取消关注成功", handler)
            } else {
                toast(this, if (!isAttend) "关注失败" else "取消关注失败", handler)
            }
        }
    }

    @OnClick(id = "bn_share")
    fun onShare() {
        val sn = intent.getStringExtra("serialNumber")
        val id = intent.getLongExtra("tlId", 0)
        // A missing serialNumber is sent as an empty string, and tlId is sent as text, "0" when
        // the extra is absent.
        shareDialog.setShareUrl(SHARE_FREIGHT, sn ?: "", id.toString())
        shareDialog.showDialog()
    }
}
