/*
 * Shows a freight offer passed in as a JSON string under the "data" extra and lets the carrier
 * either take the whole order (issueWay 1) or join it with a chosen number of trips (issueWay 2).
 * initViewModel parses the extra, sets issueWay, and wires the agreement toggle, the trip-count
 * field and the dialog's confirm action. initViews then fills the labels from the same JsonObject,
 * so it relies on both fields already being set. onConfirm checks the agreement and trip count,
 * writes the deposit text into the dialog and shows it. A successful submit opens
 * SourceSuccessActivity with request code 201, and any 201 result is passed back to the caller
 * before this screen finishes.
 */
package com.company.transport.product

import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import cn.iwgang.countdownview.CountdownView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.ConfirmDialog
import com.company.core.component.FormLabel
import com.company.core.component.Star
import com.company.core.component.TitleText
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.format2
import com.company.core.util.formatToString
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getLong
import com.company.core.util.getString
import com.company.core.util.isNotEmpty
import com.company.core.util.setDateBack
import com.company.core.util.substr
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.web.WebActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * 货源确认
 */

class SourceConfirmActivity : BaseActivity(R.layout.activity_source_confirm) {

    /**
     * Parsed offer. It is lateinit and set in initViewModel, then read by initViews, onConfirm and
     * the dialog callbacks.
     */
    lateinit var data: JsonObject

    /**
     * Holds the agree LiveData and both submit paths, commit and joinDelegation/commitData.
     */
    lateinit var viewModel: SourceConfirmViewModel

    /**
     * Built once in initViewModel with its title and buttons fixed by issueWay at that moment;
     * onConfirm only replaces its HTML body before each show.
     */
    lateinit var dialog: ConfirmDialog

    /**
     * Read from the offer's "issueWay"; 1 submits through commit.receive and 2 through
     * joinDelegation, and the labels and fields below switch on it.
     */
    var issueWay = 0

    /**
     * Lazy, so SharedPreferencesUtils is created on first use, after the activity has its context.
     */
    private val preferences by lazy { SharedPreferencesUtils(this) }

    override fun initViewModel() {
        // FLOOR truncates instead of rounding, and "0.##" drops trailing zeros: 12.349 shows as
        // "12.34" and 5.0 as "5".
        val decimalFormat = DecimalFormat("0.##")
        decimalFormat.roundingMode = RoundingMode.FLOOR

        viewModel = ViewModelProvider(this)[SourceConfirmViewModel::class.java]
        // Null and any nonzero value both count as agreed and show the checked icon; only 0 shows
        // the empty box, so the box starts checked.
        viewModel.agree.observe(this) {
            findViewById<ImageView>(R.id.ic_select)
                .setBackgroundResource(
                    if (it == null || it != 0)
                        R.drawable.ic_manage_select_blue
                    else
                        R.drawable.ic_manage_unselect
                )
        }

        // asJsonObject requires the extra to parse to a JSON object; every later
        // getString/getDouble reads from this object.
        data = JsonParser.parseString(intent.getStringExtra("data")).asJsonObject

        // Set here rather than in initViews because the button text, the trip-field listener and
        // the dialog label below depend on it.
        issueWay = data.getInt("issueWay")
        //参团时修改按钮文字
        if (issueWay == 2) {
            findViewById<Button>(R.id.bn_confirm).text = "立即参团"
        }

        //输入车次后，调用预约金字段，乘以车次，得到应交预约金。
        findViewById<FormLabel>(R.id.item_car).onTextChanged {
            // Deposit is trips × singleBespokeCash: "3" with 150.5 gives 451.5, shown as "451.5";
            // clearing the field resets the label to 0.
            if (it.isNotEmpty()) {
                val temp = it.toInt() * data.getDouble("singleBespokeCash")
                findViewById<TextView>(R.id.tx_bespokeCash_2).text = "预约金: ${decimalFormat.format(temp).format2()}元"
            } else {
                findViewById<TextView>(R.id.tx_bespokeCash_2).text = "预约金: 0元"
            }
        }

        dialog = ConfirmDialog(this, R.layout.dialog_confirm)
        dialog.init {
            // The confirm label follows issueWay, while the dialog body is filled later by
            // onConfirm.
            dialog.initText(
                it,
                "确认接单？",
                "",
                "取消",
                if (issueWay == 1) "确认接单" else "确认参团",
                onConfirm = {
                if (issueWay == 1) {
                    // The callback is attached before receive sends the serial number and time
                    // range; code 200 opens the success page and any other code shows msg as a
                    // toast.
                    viewModel.commit
                        .callback { code, msg ->
                            if (code == 200) {
                                // Launched with request code 201, after which this screen also
                                // sets result 201 and finishes at once, so the caller is notified
                                // without waiting for the success page.
                                startActivityForResult(
                                    Intent(this@SourceConfirmActivity, SourceSuccessActivity::class.java).apply {
                                        putExtra("data", this@SourceConfirmActivity.data.toString())
                                        putExtra("serialNumber", this@SourceConfirmActivity.data.getString("serialNumber"))
                                    }, 201
                                )
                                setResult(201)
                                finish()
                            } else {
                                toast(msg, handler)
                            }
                        }.receive(data.getString("serialNumber"), data.getString("startTime"), data.getString("endTime"))

                } else {
                    // onConfirm has already rejected an empty trip field before the dialog is
                    // shown, so the field holds a value when this runs.
                    viewModel.joinDelegation(
                        findViewById<FormLabel>(R.id.item_car).value.toInt(),
                        data.getString("serialNumber"),
                        data.getString("startTime"),
                        data.getString("endTime")
                    )
                    // The returned object supplies psn and orderSerialNumber, which replace the
                    // offer's own serialNumber used on the issueWay 1 path.
                    viewModel.commitData.callback {
                        startActivityForResult(
                            Intent(this@SourceConfirmActivity, SourceSuccessActivity::class.java).apply {
                                putExtra("data", this@SourceConfirmActivity.data.toString())
                                putExtra("psn", it.psn)
                                putExtra("serialNumber", it.orderSerialNumber)
                            }, 201
                        )
                        setResult(201)
                        finish()
                    }
                }
            })
        }
    }

    override fun initViews() {
        val decimalFormat = DecimalFormat("0.##")
        decimalFormat.roundingMode = RoundingMode.FLOOR

        // Starts the deadline countdown from the offer's dateBack before the labels are filled.
        setDateBack(data.getLong("dateBack"))
        findViewById<TextView>(R.id.tx_bespokeCash).text = "货主已交预约金: ${decimalFormat.format(data.getDouble("bespokeCash")).format2()}元"

        findViewById<TitleText>(R.id.item_totalTrainNum)
            .setContent("${data.getString("totalTrainNum")}次")
        // Tonnage is truncated like every other amount: 30.256 shows as "30.25吨".
        findViewById<TitleText>(R.id.item_totalProductNum).setContent("${decimalFormat.format(data.getDouble("totalProductNum")).format2()}吨")

        //普通接单就不显示，参团的话要显示提示信息
        if (issueWay == 1) {
            findViewById<TextView>(R.id.tx_offeredNum).visibility = View.GONE
        }
        if (issueWay == 2) {
            // offeredNum sits inside a red font tag that Html.fromHtml renders.
            findViewById<TextView>(R.id.tx_offeredNum).text =
                Html.fromHtml("已有<font color='#FB3232'>${data.getString("offeredNum")}人</font>参团")
            //立即参团需要显示车次输入框
            findViewById<LinearLayout>(R.id.ly_car).visibility = View.VISIBLE

            // When joining, the trip and tonnage rows are retitled and refilled with the remaining
            // amounts, overwriting the totals set above.
            findViewById<TitleText>(R.id.item_totalTrainNum)
                .setContent("${data.getString("remainTrainNum")}次")
            findViewById<TitleText>(R.id.item_totalTrainNum).setTitle("剩余车次")
            findViewById<TitleText>(R.id.item_totalProductNum)
                .setContent("${decimalFormat.format(data.getDouble("remainProductNum")).format2()}吨")
            findViewById<TitleText>(R.id.item_totalProductNum).setTitle("剩余运量")
        }

        findViewById<TextView>(R.id.tx_loadFullAddress).text = data.getString("loadFullAddress")
        findViewById<TextView>(R.id.tx_unloadFullAddress).text = data.getString("unloadFullAddress")
        findViewById<TitleText>(R.id.item_transportType)
            .setContent(if (data.getInt("transportType") == 1) "往复" else "单程")
        // Above 10000 the cost is shown in units of ten thousand: 25000 becomes 2.5, then "2.5万元".
        // Exactly 10000 is not above, so it uses the raw string branch.
        findViewById<TitleText>(R.id.item_expectCost)
            .setContent(
                if (data.getDouble("expectCost") > 10000)
                    "${decimalFormat.format(data.getDouble("expectCost") / 10000).format2()}万元"
                else "${data.getString("expectCost")}元"
            )
        findViewById<TitleText>(R.id.item_productTypeName).setContent(data.getString("productNameName"))
        // Only the first 10 characters of startTime and endTime are shown, joined by "~".
        findViewById<TitleText>(R.id.item_tradeTimes).setContent("${data.substr("startTime", 0, 10)}~${data.substr("endTime", 0, 10)}")
        // The specialRequireName array is joined with commas; when it is absent or empty, the
        // whole row is hidden.
        if (data.isNotEmpty("specialRequireName")) {
            val specialRequireName = data.getAsJsonArray("specialRequireName").formatToString(",")
            findViewById<TitleText>(R.id.item_specialRequire).setContentVisible(specialRequireName)
        } else {
            findViewById<TitleText>(R.id.item_specialRequire).visibility = View.GONE
        }

        // Joining shows per-trip amounts as raw strings, while the other path shows formatted
        // totals.
        if (issueWay == 2) {
            findViewById<TitleText>(R.id.item_bespokeCash).setContent("${data.getString("singleBespokeCash")}元/车")
            findViewById<TitleText>(R.id.item_breakCash).setContent("${data.getString("singleBreakCash")}元/车")
        } else {
            findViewById<TitleText>(R.id.item_bespokeCash).setContent("${decimalFormat.format(data.getDouble("bespokeCash")).format2()}元")
            findViewById<TitleText>(R.id.item_breakCash).setContent("${decimalFormat.format(data.getDouble("breakCash")).format2()}元")
        }
        findViewById<TextView>(R.id.tx_linePrice)
            .text = decimalFormat.format(data.getDouble("linePrice")).format2()
        findViewById<TextView>(R.id.tx_preLinePrice)
            .text = decimalFormat.format(data.getDouble("yuanDun")).format2()
        // The logo is loaded only when non-empty, cropped to a circle into the issuer avatar.
        if (data.getString("logo").isNotEmpty()) {
            Glide.with(this)
                .load(data.getString("logo"))
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(findViewById<ImageView>(R.id.im_issueHeadPortrait))
        }
        findViewById<TextView>(R.id.tx_issueName).text = data.getString("issueName")
        //四舍五入取整
        findViewById<Star>(R.id.item_issueStar).setScore("%.0f".format(data.get("score").asFloat).toInt())

        //参团时预约金随输入的车次计算，初始显示0元
        if (issueWay != 2) {
            findViewById<TextView>(R.id.tx_bespokeCash_2).text = "预约金: ${decimalFormat.format(data.getDouble("bespokeCash")).format2()}元"
        } else {
            findViewById<TextView>(R.id.tx_bespokeCash_2).text = "预约金: 0元"
        }
        // 授权状态为0时显示协议文字
        if (preferences.transportAgreeState == 0) {
            // Hiding ly_agree removes the checkbox row, so in this state the agreement is only
            // shown as text and onConfirm does not require the box.
            findViewById<LinearLayout>(R.id.ly_agree).visibility = View.GONE
            findViewById<TextView>(R.id.tx_agree).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tx_agree).text =
                Html.fromHtml("我方授权在运输协议签署时，将由示例物流平台确认的网络货运平台签订<font color='#0071F4'>《货物运输协议》</font>，并承诺将按照上述网络货运平台的要求履行相关承运义务")
        }
    }

    private fun setDateBack(dateBack: Long) {
        // The helper's lambda and the end listener both apply the same closed state: the countdown
        // is hidden and the text reads as closed.
        setDateBack(dateBack, findViewById<CountdownView>(R.id.tx_times)) {
            findViewById<CountdownView>(R.id.tx_times).visibility = View.GONE
            findViewById<TextView>(R.id.tx_times_before).text = "接单已截止"
        }
        findViewById<CountdownView>(R.id.tx_times).setOnCountdownEndListener {
            findViewById<TextView>(R.id.tx_times_before).text = "接单已截止"
            findViewById<CountdownView>(R.id.tx_times).visibility = View.GONE
        }
    }


    @OnClick(id = "ic_select")
    fun onAgree() {
        // Null or nonzero becomes 0 and 0 becomes 1; because null counts as agreed, the first tap
        // unchecks the box.
        viewModel.agree.value =
            if (viewModel.agree.value == null || viewModel.agree.value != 0)
                0
            else
                1
    }


    @OnClick(id = "bn_confirm")
    fun onConfirm() {
        // Blocks only when the box is explicitly unchecked (0) and the stored agreement state is
        // 1; any other state lets the dialog open.
        if (viewModel.agree.value != null && viewModel.agree.value == 0 &&
            preferences.transportAgreeState == 1
        ) {
            toast("请先勾选同意协议")
            return
        }

        if (issueWay == 2) {
            //判断车次是否是空的
            if (findViewById<FormLabel>(R.id.item_car).value.isNullOrEmpty()) {
                toast("请输入运输车次")
                return
            }
        }
        //显示的预约金信息不一致，如果是立即参团的话，需要乘车次
        if (issueWay == 2) {
            val decimalFormat = DecimalFormat("0.##")
            decimalFormat.roundingMode = RoundingMode.FLOOR
            // For example, 2 trips × 200.125 gives 400.25, shown as "400.25".
            val temp = findViewById<FormLabel>(R.id.item_car).value.toInt() * data.getDouble("singleBespokeCash")
            dialog.setContentHtml(
                "接单后将从以下渠道冻结<font color='#FF2E37'>预约金: ${decimalFormat.format(temp).format2()}</font>元，是否确认接单？<br/>" +
                        "<b>${data.getString("bankName")}${data.getString("bankCardInfo")}</b>"
            )
        } else {
            // Taking the whole order inserts bespokeCash as its raw string, without the truncating
            // format used on the labels.
            dialog.setContentHtml(
                "接单后将从以下渠道冻结<font color='#FF2E37'>预约金: ${data.getString("bespokeCash")}</font>元，是否确认接单？<br/>" +
                        "<b>${data.getString("bankName")}${data.getString("bankCardInfo")}</b>"
            )
        }
        // Nothing is submitted here; the request starts only from the dialog's onConfirm set up in
        // initViewModel.
        dialog.show()
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "tx_agreement")
    fun onAgreement() {
        startActivity(
            Intent(this, WebActivity::class.java).apply {
                // Opens the agreement page in WebActivity, passing the page address and the
                // navigation title as extras.
                putExtra("webUrl", "https://contract.example/%E8%B4%A7%E7%89%A9%E8%BF%90%E8%BE%93%E5%90%88%E5%90%8C/%E8%B4%A7%E7%89%A9%E8%BF%90%E8%BE%93%E5%90%88%E5%90%8C%EF%BC%88%E9%9D%9E%E7%BD%91%E8%B4%A7%E7%89%88%EF%BC%89.html")
                putExtra("navTitle", "货物运输协议（非网货版）")
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code of 201, whatever the request code, is forwarded to the caller and closes
        // this screen.
        if (resultCode == 201) {
            setResult(201)
            finish()
        }
    }
}
