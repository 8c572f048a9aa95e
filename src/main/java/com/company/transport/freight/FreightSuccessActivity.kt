/*
 * Shows a summary of a finished freight order, built from a JSON object string passed in the
 * "data" intent extra: the route, mileage and date range are filled in once in initViews, and the
 * back and home buttons both close this screen and open MainActivity.
 */
package com.company.transport.freight

import android.content.Intent
import android.widget.TextView
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.TitleText
import com.company.core.util.getString
import com.company.core.util.substr
import com.company.transport.MainActivity
import com.company.transport.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class FreightSuccessActivity : BaseActivity(R.layout.activity_freight_success) {
    lateinit var data: JsonObject

    override fun initViewModel() {
    }

    override fun initViews() {
        // The extra must be JSON object text, or asJsonObject throws, and data has to be assigned
        // here before anything else reads it.
        data = JsonParser.parseString(intent.getStringExtra("data")).asJsonObject

        // Each address array needs at least three entries: entry 2 becomes the title, and entries
        // 0 and 1 are joined with a space as the content.
        val loadAddressName = data.getAsJsonArray("loadAddressName")
        findViewById<TitleText>(R.id.item_from).setTitle(loadAddressName[2].asString)
        findViewById<TitleText>(R.id.item_from).setContent("${loadAddressName[0].asString} ${loadAddressName[1].asString}")

        val unloadAddressName = data.getAsJsonArray("unloadAddressName")
        findViewById<TitleText>(R.id.item_to).setTitle(unloadAddressName[2].asString)
        findViewById<TitleText>(R.id.item_to).setContent("${unloadAddressName[0].asString} ${unloadAddressName[1].asString}")

        findViewById<TextView>(R.id.tx_meters).text=data.getString("mileage")

        // Both times go through substr with bounds 0 and 10, then are joined with a tilde into one
        // range line.
        findViewById<TitleText>(R.id.item_tradeTimes).setContent("${data.substr("transportStartTime", 0, 10)}~${data.substr("transportEndTime", 0, 10)}")
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        // onHome does exactly the same thing.
        finish()
        startActivity(Intent(this, MainActivity::class.java))
    }

    @OnClick(id = "bn_home")
    fun onHome() {
        finish()
        startActivity(Intent(this, MainActivity::class.java))
    }
}
