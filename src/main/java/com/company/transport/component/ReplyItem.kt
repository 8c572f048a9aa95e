/*
 * Shows one reply from a JSON object. The init block inflates the reply layout, attaches it, then
 * fills in title, time, content and images. The title text depends on isAnswer, and only
 * non-answers get the blue color. The comma-separated uploadPicUrl becomes a table of images,
 * three per row.
 */
package com.company.transport.component

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.company.core.util.DensityUtil
import com.company.core.util.getString
import com.company.core.util.setIcon
import com.company.transport.R
import com.google.gson.JsonObject

class ReplyItem(context: Context, var data: JsonObject, var index: Int) : FrameLayout(context) {

	init {
		val convertView = LayoutInflater.from(context).inflate(R.layout.item_reply, null)
		addView(convertView)
		init()
	}

	private fun init() {
		if (data["isAnswer"].asBoolean) findViewById<TextView>(R.id.tx_title).text = "客服回复"
		else {
			findViewById<TextView>(R.id.tx_title).text = "我的回复"
			findViewById<TextView>(R.id.tx_title).setTextColor(context.getColor(R.color.blue))
		}
		findViewById<TextView>(R.id.tx_createTime).text = data.getString("createTime")
		findViewById<TextView>(R.id.tx_content).text = data.getString("content")
		var colunt = 0
		var row: TableRow? = null
		val pics = data.getString("uploadPicUrl")
		// three images per table row
		pics.split(",").filter { it.isNotEmpty() }.forEach { pic ->
			if (colunt % 3 == 0) {
				row = TableRow(context)
				findViewById<TableLayout>(R.id.ly_images).addView(row)
			}
			row!!.addView(createImageView(pic))
			colunt++
		}
		// pad the last row with empty placeholders
		if (pics.isNotEmpty()) {
			// The last row is topped up to three cells, so five images get one placeholder and the
			// equal weights keep the cell widths even.
			for (i in row!!.childCount until 3) {
				row!!.addView(createImageView())
			}
		}
	}

	/**
	 * An empty pic gives a placeholder with a background drawable instead of a loaded icon.
	 */
	private fun createImageView(pic: String = ""): ImageView {
		val imageView = ImageView(context)
		imageView.adjustViewBounds = true
		val lp = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
		if (pic.isNotEmpty()) {
			imageView.setIcon(pic)
		} else {
			imageView.setBackgroundResource(R.drawable.bk_blue_corner4)
		}
		val margin = DensityUtil.dp2px(8.0f)
		lp.weight = 1.0f
		lp.leftMargin = margin
		lp.rightMargin = margin
		imageView.layoutParams = lp
		return imageView
	}
}
