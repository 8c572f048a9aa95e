/*
 * Shows a preview of a freight source order that arrives as a JSON string extra, and lets the user
 * accept the transport agreements before publishing or saving it. initViews parses the extra into
 * the data field and fills the views from the first contract entry. onSubmit and onSave hand that
 * same object to SourcePreviewViewModel, so both rely on initViews having run first. The agree
 * LiveData drives the checkbox image and whether submit is enabled. Result codes 201 and 202 from
 * the success screen are passed back to this screen's caller.
 */
package com.company.transport.publish

import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.ClickSpan
import com.company.core.component.TitleText
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.certification.SuccessActivity
import com.company.transport.web.WebActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class SourcePreviewActivity : BaseActivity(R.layout.activity_source_preview) {
    lateinit var viewModel: SourcePreviewViewModel
    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(SourcePreviewViewModel::class.java)
        // Only the value 1 enables submit; the view model starts at 0, so the button begins
        // disabled and grey.
        viewModel.agree.observe(this, Observer {
            // Null or any non-zero value shows the selected image, so the image and the button
            // state can differ for values other than 0 and 1.
            findViewById<ImageView>(R.id.ic_select).setBackgroundResource(when {
                it == null -> R.drawable.selected
                it != 0 -> R.drawable.selected
                else -> R.drawable.select
            })
            if (it == null || it != 1) {
                findViewById<Button>(R.id.bn_submit).isEnabled = false
                findViewById<Button>(R.id.bn_submit)
                    .setBackgroundResource(R.drawable.bk_lightgray_corner4)
            } else {
                findViewById<Button>(R.id.bn_submit).isEnabled = true
                findViewById<Button>(R.id.bn_submit).setBackgroundResource(R.drawable.bk_blue_corner4)
            }
        })
    }

    override fun initViews() {
        findViewById<Button>(R.id.bn_submit).isEnabled = false
        val text = SpannableString("我已阅读并同意《货物运输协议（网货版）》《货物运输协议（非网货版）》")
        // The lead-in text is seven characters and the first bracketed title is thirteen, so span
        // 7..20 covers the first title and 20..text.length covers the second; each span opens its
        // own agreement page in WebActivity.
        text.setSpan(object : ClickSpan(getColor(R.color.blue)) {
            override fun onClick(widget: View) {
                val intent = Intent(this@SourcePreviewActivity, WebActivity::class.java)
                intent.putExtra(
                    "webUrl",
                    "https://contract.freight-docs.example/%E8%B4%A7%E7%89%A9%E8%BF%90%E8%BE%93%E5%90%88%E5%90%8C/%E8%B4%A7%E7%89%A9%E8%BF%90%E8%BE%93%E5%90%88%E5%90%8C%EF%BC%88%E7%BD%91%E8%B4%A7%E7%89%88%EF%BC%89.html"
                )
                intent.putExtra("navTitle", "货物运输协议（网货版）")
                this@SourcePreviewActivity.startActivity(intent)
            }
        }, 7, 20, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        text.setSpan(object : ClickSpan(getColor(R.color.blue)) {
            override fun onClick(widget: View) {
                val intent = Intent(this@SourcePreviewActivity, WebActivity::class.java)
                intent.putExtra(
                    "webUrl",
                    "https://contract.freight-docs.example/%E8%B4%A7%E7%89%A9%E8%BF%90%E8%BE%93%E5%90%88%E5%90%8C/%E8%B4%A7%E7%89%A9%E8%BF%90%E8%BE%93%E5%90%88%E5%90%8C%EF%BC%88%E9%9D%9E%E7%BD%91%E8%B4%A7%E7%89%88%EF%BC%89.html"
                )
                intent.putExtra("navTitle", "货物运输协议（非网货版）")
                this@SourcePreviewActivity.startActivity(intent)
            }
        }, 20, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // LinkMovementMethod dispatches taps to the ClickSpans, and the transparent highlight
        // hides the tint shown on tap.
        findViewById<TextView>(R.id.tx_agree).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tx_agree).text = text
        findViewById<TextView>(R.id.tx_agree).highlightColor = getColor(R.color.transparent)

        // Only index 0 of contractInfoVo and index 0 of its products array are read and displayed.
        data = JsonParser.parseString(intent.getStringExtra("data")).asJsonObject
        val contractInfoVo = data.getAsJsonArray("contractInfoVo")[0].asJsonObject
        val transportLines = contractInfoVo.getAsJsonObject("transportLines")
        val transport = contractInfoVo.getAsJsonObject("transport")
        val product = contractInfoVo.getAsJsonArray("products")[0].asJsonObject
        val breakInfo = contractInfoVo.getAsJsonObject("breakInfo")

        findViewById<TextView>(R.id.tx_loadFullAddress)
            .text = transportLines.getString("loadFullAddress")
        findViewById<TextView>(R.id.tx_unloadFullAddress)
            .text = transportLines.getString("unloadFullAddress")
        // Unit code 4 labels the quantity with 车; every other code uses 吨.
        val unit = if (product.getInt("unit") == 4) "车" else "吨"

        findViewById<TitleText>(R.id.item_totalProductNum).setContent(product.getString("num") + unit)
        findViewById<TitleText>(R.id.item_totalTrainNum).setContent(transport.getString("trainNumber") + "车")
        findViewById<TitleText>(R.id.item_bespokeCash).setContent(breakInfo.getString("bespokeCash") + "元")
        findViewById<TitleText>(R.id.item_breakCash).setContent(breakInfo.getString("breakCash") + "元")
        findViewById<TextView>(R.id.tx_linePrice).text = transportLines.getString("linePrice")
        // The per-distance price is linePrice divided by mileage, shown to two decimals; for
        // example, 1200 over 300 gives 4.00.
        findViewById<TextView>(R.id.tx_preLinePrice).text = String.format(
            "%.2f",
            transportLines.getDouble("linePrice") / transportLines.getDouble("mileage")
        )
        // For any unit code other than 1, the price labels become 元/车 and 元/车公里; code 1 keeps the
        // labels from the layout.
        if (product.getInt("unit") != 1) {
            findViewById<TextView>(R.id.tx_linePrice_unit).text = "元/车"
            findViewById<TextView>(R.id.tx_preLinePrice_unit).text = "元/车公里"
        }
    }

    /**
     * Set in initViews and reused unchanged by onSubmit and onSave.
     */
    private lateinit var data: JsonObject

    @OnClick(id = "ic_select")
    fun onAgree() {
        // Cycles null to 0, 0 to 1, and any other value back to 0, so from the initial 0 a single
        // tap enables submit.
        viewModel.agree.value = when {
            viewModel.agree.value == null -> 0
            viewModel.agree.value == 0 -> 1
            else -> 0
        }
    }

    @OnClick(id = "bn_submit")
    fun onSubmit() {
        log(data)
        // The callback's second parameter shadows the data field and holds the message, which is
        // shown as a toast for any state other than 200.
        viewModel.publish(data) { state, data ->
            if (state == 200) {
                val intent = Intent(this, SuccessActivity::class.java)
                intent.putExtra("title", "")
                intent.putExtra("content", "已提交成功，请等待审核")
                intent.putExtra("continue", "再发一单")
                // When launched from the manage screen, the success page offers a return to order
                // management with backHome false; otherwise it offers a return to the workbench.
                if (getIntent().getStringExtra("from") == "manage") {
                    intent.putExtra("back", "返回货源单管理")
                    intent.putExtra("backHome", false)
                } else {
                    intent.putExtra("back", "返回工作台")
                }
                // Request code 201; the outcome comes back through onActivityResult.
                startActivityForResult(intent, 201)
            } else {
                toast(this, data, handler)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results 202 and 201 are each re-posted to this screen's caller before it closes, so they
        // travel up the chain; any other result leaves this screen open.
        if (resultCode == 202) {
            this.setResult(202)
            finish()
        }
        if (resultCode == 201) {
            this.setResult(201)
            finish()
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_save")
    fun onSave() {
        // Result 202 is set and the screen closes as soon as save returns; the save outcome is
        // reported only as a toast through handler.
        viewModel.save(data, handler)
        this.setResult(202)
        finish()
    }
}
