/*
 * A list row holding a JsonObject with "name" and "code", which can be marked as chosen with a
 * blue title and a check image. The class intercepts setOnClickListener so that a click on the
 * inflated root first runs the caller's listener and then marks the row chosen. Unmarking is left
 * to the caller through unChose.
 */
package com.company.core.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.company.transport.R
import com.google.gson.JsonObject

class SelectItem(context: Context): FrameLayout(context) {
    private var onClickListener: OnClickListener? = null

    lateinit var data: JsonObject
        private set
    lateinit var title: String
        private set
    lateinit var code: String
        private set

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.item_select, null)
        addView(root)

        // The root is inflated without a parent, so its own XML layout attributes are not applied.
        init(root)
    }

    private fun init(root: View) {
        // A click does nothing until a listener is set. The listener runs before chose().
        root.setOnClickListener {
            if (onClickListener != null) {
                onClickListener?.onClick(it)
                chose()
            }
        }
    }

    fun setTitle(data: JsonObject) {
        // Both fields must be JSON strings here. getCodeAndTitle throws if it is called before
        // this method.
        title = data["name"].asString
        code = data["code"].asString
        this.data = data
        val txTitle = findViewById<TextView>(R.id.tx_title)
        txTitle.text = title
    }

    fun chose() {
        findViewById<TextView>(R.id.tx_title).setTextColor(context.getColor(R.color.blue))
        findViewById<ImageView>(R.id.im_chose).visibility = VISIBLE
    }

    fun unChose() {
        findViewById<TextView>(R.id.tx_title).setTextColor(context.getColor(R.color.black))
        findViewById<ImageView>(R.id.im_chose).visibility = GONE
    }

    fun getCodeAndTitle(): JsonObject {
        val data = JsonObject()
        data.addProperty("code", code)
        data.addProperty("title", title)
        return data
    }

    /**
     * The listener is stored, not registered on the FrameLayout itself, so it fires only through
     * the root's click handler above.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        this.onClickListener = l
    }
}
