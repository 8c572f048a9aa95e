/*
 * Builds one row for a goods/user entry by inflating item_pickup_user into this FrameLayout and
 * filling its labels from a JSON object. Both PickupDialog and PickupMoreActivity create one row
 * per entry of the order's goods array. The row's index picks one of three avatar backgrounds.
 */
package com.company.transport.pickup

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.company.core.component.TitleText
import com.company.core.util.format2
import com.company.core.util.getString
import com.company.transport.R
import com.google.gson.JsonObject

class PickupUser(
    context: Context, data: JsonObject, index: Int
) : FrameLayout(context) {

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.item_pickup_user, null)
        addView(view)
        // Runs after addView, because the findViewById calls only find views once the inflated
        // layout is a child.
        init(data, index)
    }

    private fun init(data: JsonObject, index: Int) {
        findViewById<TextView>(R.id.tx_orderNumber).text =
            "承运单号: ${data.getString("orderNumber")}"
        findViewById<TextView>(R.id.tx_name).text = data.getString("name")
        findViewById<TextView>(R.id.tx_phone).text = data.getString("phone")
        findViewById<TextView>(R.id.tx_mark).text = data.getString("mark")


        findViewById<TitleText>(R.id.item_tonnes).setContent(data.getString("tonnes").format2())
        findViewById<TitleText>(R.id.item_type).setContent(data.getString("type"))
        findViewById<TitleText>(R.id.item_time).setContent(data.getString("time"))

        // The index wraps around the three avatars. For example, index 4 gives 4 % 3 = 1, so
        // heads[1] is used.
        findViewById<ImageView>(R.id.ic_head).setBackgroundResource(heads[index % 3])
    }


    companion object {
        /**
         * The modulus in init assumes exactly three entries here, so changing this array's size
         * means changing that 3 as well.
         */
        var heads = arrayOf(R.drawable.ic_head_0, R.drawable.ic_head_1, R.drawable.ic_head_2)
    }
}
