/*
 * Shows a search-result bar whose inflated layout displays the given content text, which
 * setContent can replace later.
 */
package com.company.transport.component

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.transport.R

class SearchResult(context: Context, content: String, onClearCallback: () -> Unit) : FrameLayout(context) {
	init {
		val root = LayoutInflater.from(context).inflate(R.layout.component_search_result, null)
		addView(root)
		setContent(content)
		// Clearing is left to the caller: this view only forwards the tap on bn_clear to
		// onClearCallback and changes nothing itself.
		findViewById<Touchable>(R.id.bn_clear).onClick { onClearCallback() }
	}

	fun setContent(content: String) {
		findViewById<TextView>(R.id.tx_content).text = content
	}
}
