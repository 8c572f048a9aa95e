/*
 * Shows one car entry from a JSON-backed category map as a selectable card with images, a two-part
 * HTML title and a selected or unselected background. setJsonData must run first, because it fills
 * the lateinit map, key, index and callback fields that the click handler and notifyDataChange
 * read. A click asks the callback for permission and, only when it returns true, flips the state
 * and writes it back as the entry's "select" property. notifyDataChange redraws the card from that
 * property.
 */
package com.company.transport.car

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.company.core.component.onNormalClick
import com.company.transport.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.item_car_category.view.*
import java.util.LinkedHashMap
import java.util.regex.Pattern

class CarCategoryItem : FrameLayout {
	constructor(context: Context) : super(context) {
		addView(LayoutInflater.from(context).inflate(R.layout.item_car_category, null))
		init()
	}

	private fun init() {
		// The callback gets the state from before the toggle; returning false leaves both the view
		// and the JSON unchanged.
		layout.onNormalClick {
			val json = map[name]!!.asJsonArray[index].asJsonObject
			if (callback.invoke(select, json)) {
				select = !select
				layout.setBackgroundResource(if (select) R.drawable.bk_blue_corner_solid else R.drawable.bk_gray_corner_solid)
				json.addProperty("select", select)
				selected.setBackgroundResource(if (select) R.drawable.br_select else R.drawable.br_unselect)
			}
		}
	}

	lateinit var map: LinkedHashMap<String, JsonArray>
	lateinit var name: String
	var select = false
	var index = 0
	lateinit var callback: (Boolean,JsonObject) -> Boolean
	lateinit var data: JsonObject
	fun setJsonData(map: LinkedHashMap<String, JsonArray>, name: String, index: Int, callback:(Boolean,JsonObject)->Boolean) {
		this.map = map
		this.name = name
		this.index = index
		this.callback = callback
		data = map[name]!!.asJsonArray[index].asJsonObject
		// A missing "select" key counts as unselected.
		select = if (data.has("select")) data["select"].asBoolean else false
		Glide.with(context).load(data["img"].asString).into(im_car)
		if (data.has("actuateImg") && !data["actuateImg"].isJsonNull) {
			Glide.with(context).load(data["actuateImg"].asString).into(im_image)
		}
		val title = data["name"].asString
		var description = if (data.has("driveNum")&&!data["driveNum"].isJsonNull) data["driveNum"].asString else ""
		// Break the title onto a new line before the first "digit-digit-digit" sequence
		val matcher = Pattern.compile("[\\d]-[\\d]-[\\d]").matcher(title)
		// For the title "Car 2-1-0 Seat", the text becomes "Car <br/>2-1-0 Seat" followed directly
		// by the orange driveNum; without a match, driveNum goes on its own line after the whole
		// title.
		val html = if (matcher.find()) {
			title.substring(0, matcher.start()) + "<br/>" + title.substring(matcher.start()) + "<font color='#F26403'>" +
					description + "</font>"
		} else {
			"$title<br/><font color='#F26403'>$description</font>"
		}
		tx_title.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
		if (data.has("select") && data["select"].asBoolean) {
			layout.setBackgroundResource(R.drawable.bk_blue_corner_solid)
			selected.setBackgroundResource(R.drawable.br_select)
		} else {
			layout.setBackgroundResource(R.drawable.bk_gray_corner_solid)
			selected.setBackgroundResource(R.drawable.br_unselect)
		}
	}

	fun notifyDataChange() {
		// This also resets the select field, so the next click toggles from the stored state
		// rather than the last one shown.
		if (data.has("select") && data["select"].asBoolean) {
			select = true
			layout.setBackgroundResource(R.drawable.bk_blue_corner_solid)
			selected.setBackgroundResource(R.drawable.br_select)
		} else {
			select = false
			layout.setBackgroundResource(R.drawable.bk_gray_corner_solid)
			selected.setBackgroundResource(R.drawable.br_unselect)
		}
	}
}
