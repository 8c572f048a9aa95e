/*
 * Shows a read-only preview of a contract passed in as JSON and lets the user save it as a draft
 * or submit it. The "data" extra is parsed once in initViews and kept in a field; both onSave and
 * onSubmit send that same object through the view model. The view model's agree value controls the
 * submit button: the observer set up in initViewModel redraws the checkbox and enables submit only
 * when the value is 1. initViewModel must run before initViews, because initViews may set agree
 * directly.
 */
package com.company.transport.dismantle

import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.ClickSpan
import com.company.core.component.TitleText
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.certification.SuccessActivity
import com.company.transport.web.WebActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class DismantlePreviewActivity : BaseActivity(R.layout.activity_source_preview) {

    /**
     * Shares the agree state with this screen and sends save and publish requests.
     */
    lateinit var viewModel: DismantlePreviewViewModel
    /**
     * Parsed contract payload; set in initViews and reused unchanged by onSave and onSubmit.
     */
    private lateinit var data: JsonObject

    override fun initViewModel() {
        viewModel = ViewModelProvider(this)[DismantlePreviewViewModel::class.java]
        // The checkbox shows as ticked for any non-zero value, but submit is enabled only for
        // exactly 1, so 1 is the only value that allows submitting.
        viewModel.agree.observe(this) {
            findViewById<ImageView>(R.id.ic_select).setBackgroundResource(if (it != 0) R.drawable.selected else R.drawable.select)
            if (it == 1) {
                findViewById<Button>(R.id.bn_submit).isEnabled = true
                findViewById<Button>(R.id.bn_submit)
                    .setBackgroundResource(R.drawable.bk_blue_corner4)
            } else {
                findViewById<Button>(R.id.bn_submit).isEnabled = false
                findViewById<Button>(R.id.bn_submit)
                    .setBackgroundResource(R.drawable.bk_lightgray_corner4)
            }

        }
    }

    override fun initViews() {
        // Requires a "data" extra holding a JSON object.
        val x: JsonObject = JsonParser.parseString(intent.getStringExtra("data")).asJsonObject

        this.data = x
        // Only the first contract and its first product are shown; an empty array throws here.
        val contract = data.getAsJsonArray("contractInfoVo")[0].asJsonObject
        val transportLines = contract.getAsJsonObject("transportLines")
        val transport = contract.getAsJsonObject("transport")
        val product = contract.getAsJsonArray("products")[0].asJsonObject
        val breakInfo = contract.getAsJsonObject("breakInfo")

        findViewById<TextView>(R.id.tx_loadFullAddress).text =
            transportLines.getString("loadFullAddress")
        findViewById<TextView>(R.id.tx_unloadFullAddress).text =
            transportLines.getString("unloadFullAddress")
        findViewById<TitleText>(R.id.item_totalProductNum).setContent(product.getString("num") + "吨")
        findViewById<TitleText>(R.id.item_totalTrainNum).setContent(transport.getString("trainNumber") + "车")
        findViewById<TitleText>(R.id.item_bespokeCash).setContent(breakInfo.getString("bespokeCash") + "元")
        findViewById<TitleText>(R.id.item_breakCash).setContent(breakInfo.getString("breakCash") + "元")
        findViewById<TextView>(R.id.tx_linePrice).text = transportLines.getString("linePrice")
        findViewById<TextView>(R.id.tx_preLinePrice).text = transportLines.getString("preLinePrice")

        // Only unit 4 changes the unit labels; any other unit keeps the labels from the layout.
        if (product.getInt("unit") == 4) {
            findViewById<TextView>(R.id.tx_linePrice_unit).text = "元/车"
        }
        if (product.getInt("unit") == 4) {
            findViewById<TextView>(R.id.tx_preLinePrice_unit).text = "元/车公里"
        }
        // A missing extra becomes the text "null", which matches neither case and falls through to
        // the empty-string branch.
        val tx: String = intent.getStringExtra("tx").toString()
        val str: String = if (tx == "A") {
            "我已阅读并同意《货代协议${tx}》"
        } else if (tx == "B") {
            "我已阅读并同意《货代协议${tx}》"
        } else {
            ""
        }
        if (str != "") {
            val colorClickSpan =
                SpannableString(str)
            val color = getColor(R.color.blue)
            colorClickSpan.setSpan(object : ClickSpan(color) {
                override fun onClick(view: View) {
                    // The click opens the web page for whichever agreement letter this screen was
                    // started with.
                    if (tx == "A") {
                        val intent = Intent(this@DismantlePreviewActivity, WebActivity::class.java)
                        intent.putExtra(
                            "webUrl",
                            "https://docs.freight.example/%E8%B4%A7%E8%BF%90%E4%BB%A3%E7%90%86%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE%E4%B9%A6/%E8%B4%A7%E8%BF%90%E4%BB%A3%E7%90%86%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE%E4%B9%A6A.html"
                        )
                        intent.putExtra("navTitle", "货运代理服务协议书A")
                        startActivity(intent)
                    }
                    if (tx == "B") {
                        val intent = Intent(this@DismantlePreviewActivity, WebActivity::class.java)
                        intent.putExtra(
                            "webUrl",
                            "https://docs.freight.example/%E8%B4%A7%E8%BF%90%E4%BB%A3%E7%90%86%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE%E4%B9%A6/%E8%B4%A7%E8%BF%90%E4%BB%A3%E7%90%86%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE%E4%B9%A6B.html"
                        )
                        intent.putExtra("navTitle", "货运代理服务协议书B")
                        startActivity(intent)
                    }
                }

            }, 7, 14, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.tx_agree).text = colorClickSpan
            // Without LinkMovementMethod the TextView would not pass clicks to the span.
            findViewById<TextView>(R.id.tx_agree).movementMethod = LinkMovementMethod.getInstance()

        } else {
            (findViewById<TextView>(R.id.tx_agree).parent as View).visibility = View.INVISIBLE
            findViewById<Button>(R.id.bn_submit).setBackgroundResource(R.drawable.bk_blue_corner4)
            viewModel.agree.value = 1
        }
    }

    @OnClick(id = "ic_select")
    fun onAgree() {
        // Toggles between 0 and 1; an unset value also counts as non-zero and becomes 0.
        viewModel.agree.value = if (viewModel.agree.value != 0) 0 else 1
    }

    @OnClick(id = "bn_submit")
    fun onSubmit() {
        // On code 200 it opens the success screen for a result; any other code shows the server
        // message.
        viewModel.publish(data) { code, msg ->
            if (code == 200) {
                val intent = Intent(this, SuccessActivity::class.java)
                intent.putExtra("title", "")
                intent.putExtra("content", "已提交成功，请等待审核")
                intent.putExtra("back", "返回列表")
                intent.putExtra("backHome", false)
                // Request code 202 is passed here, but onActivityResult checks only the result
                // code.
                startActivityForResult(intent, 202)
            } else toast(this, msg)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the success screen returns result code 202, this screen passes 202 on to its own
        // caller and closes, so the whole flow can be left at once.
        if (resultCode == 202) {
            setResult(202)
            finish()
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_save")
    fun onSave() {
        // Disabled so that repeated taps cannot send duplicate saves while a request is pending.
        findViewById<Button>(R.id.bn_save).isEnabled = false
        // Saves with operation type 2. On success the screen closes; on failure the button is
        // re-enabled through handler so the user can retry.
        viewModel.save(2, data) { code, msg ->
            toast(this, if (code == 200) "保存成功" else msg)
            if (code == 200) finish() else handler.post {
                findViewById<Button>(R.id.bn_save).isEnabled = true
            }
        }
    }
}
