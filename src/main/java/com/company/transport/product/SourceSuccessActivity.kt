/*
 * Shows the outcome of taking or joining a source from the JSON passed in the "data" extra.
 * initViews parses that JSON, fills the title, route, dates and prices, and builds the share
 * dialog from the same object. The buttons then go home, open SourceMoreActivity with the serial
 * number and psn, close the screen, or show that dialog.
 */
package com.company.transport.product

import android.content.Intent
import android.widget.TextView
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.TitleText
import com.company.core.util.format2
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.substr
import com.company.transport.MainActivity
import com.company.transport.R
import com.company.transport.component.DialogShareSource
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class SourceSuccessActivity : BaseActivity(R.layout.activity_source_success) {
    lateinit var data: JsonObject
    lateinit var serialNumber: String
    lateinit var psn: String
    lateinit var dialog: DialogShareSource

    override fun initViewModel() {}
    override fun initViews() {
        // The "data" extra must hold a JSON object, because every field below and the share dialog
        // read from it.
        data = JsonParser.parseString(intent.getStringExtra("data")).asJsonObject
        psn = intent.getStringExtra("psn") ?: ""
        // Unlike psn, a missing serialNumber becomes the text "null" through toString(), not an
        // empty string.
        serialNumber = intent.getStringExtra("serialNumber").toString()
        dialog = DialogShareSource(this, data)
        dialog.init()
        val sourceType = getInt(data, "issueWay")
        // issueWay 1 shows the order-taken title, and any other value shows the group-joined
        // title.
        findViewById<TextView>(R.id.tx_title).text = if (sourceType == 1) "接单成功" else "参团成功"
        val loadAddressName = data.getAsJsonArray("loadAddressName")
        // Each address array needs at least three entries: index 2 is the title, and indexes 0 and
        // 1 are joined with a space as the content.
        findViewById<TitleText>(R.id.item_from).setTitle(loadAddressName[2].asString)
        findViewById<TitleText>(R.id.item_from).setContent(loadAddressName[0].asString + " " + loadAddressName[1].asString)
        val unloadAddressName = data.getAsJsonArray("unloadAddressName")
        findViewById<TitleText>(R.id.item_to).setTitle(unloadAddressName[2].asString)
        findViewById<TitleText>(R.id.item_to).setContent(unloadAddressName[0].asString + " " + unloadAddressName[1].asString)
        findViewById<TextView>(R.id.tx_meters).text = getString(data, "mileage") + "km"
        // Joins the first ten characters of startTime and endTime with "~".
        findViewById<TitleText>(R.id.item_tradeTimes).setContent(substr(data, "startTime", 0, 10) + "~" + substr(data, "endTime", 0, 10))
        findViewById<TextView>(R.id.tx_linePrice).text = getString(data, "linePrice")
        findViewById<TextView>(R.id.tx_preLinePrice).text = getString(data, "yuanDun")
        // For example, an expectCost of 8000 is shown with 元, while 25000 is over the limit, so it
        // is divided to 2.5 before format2 and gets 万元.
        var expectCost = format2(getString(data, "expectCost")) + "元"
        // Amounts above 10,000 are shown in units of ten thousand yuan
        if (getDouble(data, "expectCost") > 10000.0) expectCost = format2((getDouble(data, "expectCost") / 10000.0).toString()) + "万元"
        findViewById<TitleText>(R.id.item_expectCost).setContentVisible(expectCost)
    }

    @OnClick(id = "bn_home")
    fun onHome() {
        finish()
        startActivity(Intent(this, MainActivity::class.java))
    }

    @OnClick(id = "bn_more")
    fun onMore() {
        // Result code 201 is set before finishing, so the calling screen receives it.
        setResult(201)
        finish()
        val intent = Intent(this, SourceMoreActivity::class.java)
        // Passes from=manage along with the serial number and psn read in initViews.
        intent.putExtra("from", "manage")
        intent.putExtra("serialNumber", serialNumber)
        intent.putExtra("psn", psn)
        startActivity(intent)
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_share")
    fun onShare() {
        // Shows the dialog built once in initViews.
        dialog.showDialog()
    }
}
