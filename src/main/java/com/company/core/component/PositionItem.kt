/*
 * A search-result row that shows a place name with every match of the query highlighted in a theme
 * colour. One setData overload also shows a secondary address line and the straight-line distance
 * from a given point. The other overload and setText hide the secondary line. getResult returns
 * the last JsonObject passed to setData, and calling it before any setData throws.
 */
package com.company.core.component

import android.content.Context
import android.location.Location
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.company.core.util.formatMeter
import com.company.transport.R
import com.google.gson.JsonObject

class PositionItem: FrameLayout {
    /**
     * Any value other than "blue" selects the second highlight colour.
     */
    var theme: String = "blue"
    lateinit var data: JsonObject
    constructor(context: Context, theme: String = "blue"): super(context) {
        this.theme = theme
        val root = LayoutInflater.from(context).inflate(R.layout.item_position, null)
        addView(root)
    }

    fun setData(data: JsonObject, x: Double, y: Double, query: String) {
        this.data = data
        val name = data["name"].asString
        // The match is case-sensitive, and every occurrence is wrapped in a font tag. For example,
        // the query "St" in "St Mary St" produces two coloured spans.
        val address = name.replace(query, "<font color='${if (theme == "blue")"#0071F4" else "#F26403"}'>$query</font>", false)
        findViewById<TextView>(R.id.tx_address).text = Html.fromHtml(address, Html.FROM_HTML_MODE_LEGACY)
        findViewById<TextView>(R.id.tx_address_more).text = if (data.has("address")) data["address"].asString else ""
        val locationApp = Location("point A")
        // x is treated as latitude and y as longitude.
        locationApp.latitude = x
        locationApp.longitude = y

        val locationAddress = Location("point B")
        if (data.has("location")) {
            locationAddress.latitude = data["location"].asJsonObject["lat"].asDouble
            locationAddress.longitude = data["location"].asJsonObject["lng"].asDouble

            // distanceTo returns metres as a Float, which is truncated before formatting. When
            // "location" is missing, the meters text keeps its previous value.
            val distanceInMeters = locationApp.distanceTo(locationAddress)
            findViewById<TextView>(R.id.tx_meters).text = formatMeter(distanceInMeters.toInt())
        }
    }

    fun setData(data: JsonObject, query: String) {
        this.data = data
        val name = data["name"].asString
        val address = name.replace(query, "<font color='${if (theme == "blue")"#0071F4" else "#F26403"}'>$query</font>", false)
        findViewById<TextView>(R.id.tx_address).text = Html.fromHtml(address, Html.FROM_HTML_MODE_LEGACY)
        findViewById<TextView>(R.id.tx_address_more).visibility = View.GONE
    }

    fun setText(text: String) {
       findViewById<TextView>(R.id.tx_address).text = text
       findViewById<TextView>(R.id.tx_address_more).visibility = View.GONE
    }

    fun getResult(): JsonObject {
        return data
    }
}
