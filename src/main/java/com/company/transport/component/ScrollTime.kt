/*
 * Inflates the scrolltime layout as its only child and shows a title and a content text. Both are
 * set at construction and can be replaced later through setTitle and setContent.
 */
package com.company.transport.component

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.company.transport.R

class ScrollTime(context: Context, title: String, content: String) : FrameLayout(context) {
	init {
		val root = LayoutInflater.from(context).inflate(R.layout.item_scrolltime, null)
		addView(root)
		setTitle(title)
		setContent(content)
	}

	fun setContent(content: String) {
		findViewById<TextView>(R.id.tx_content).text = content
	}

	fun setTitle(content: String) {
		findViewById<TextView>(R.id.tx_title).text = content
	}
}
