/*
 * Inflates the timeline layout and fills its title and content from the XML attributes of the
 * declaring layout; setContent replaces the content text afterward.
 */
package com.company.transport.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.company.transport.R

class TimeLine(context: Context, attrs: AttributeSet?) : FrameLayout(context,attrs) {
	init {
		val root = LayoutInflater.from(context).inflate(R.layout.component_timeline, null)
		addView(root)
		init(root,attrs)
	}

	private fun init(root: View,attrs: AttributeSet?) {
		// Title and content are read by the raw indices 32 and 7 of the Base styleable. An
		// attribute left unset in XML gives null, so the text shows empty.
		val a = context.obtainStyledAttributes(attrs, R.styleable.Base)
		val title = a.getString(32)
		val content = a.getString(7)
		a.recycle()
		findViewById<TextView>(R.id.tx_title).text = title
		findViewById<TextView>(R.id.tx_content).text = content
	}

	fun setContent(content: String) {
		findViewById<TextView>(R.id.tx_content).text = content
	}
}
