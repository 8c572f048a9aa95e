/*
 * Renders one vehicle choice from a CarItem, showing its mark and icon and toggling selection when
 * the check image is tapped. The selected flag is written into the CarItem itself, so any holder
 * of the same item sees the change. Each tap flips the flag and repaints the card background and
 * the check image to match.
 */
package com.company.transport.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.company.core.component.onClick
import com.company.core.util.setIcon
import com.company.transport.R
import com.company.transport.entity.CarItem

class CarSelectItem(context: Context, var data: CarItem) : FrameLayout(context) {

    init {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_car_select, null)
        addView(view)
        init()
    }

    private fun init() {
        findViewById<TextView>(R.id.tx_mark).text = data.mark
        val im = findViewById<ImageView>(R.id.im_car)
        setIcon(im, data.transportationIcon)
        findViewById<ImageView>(R.id.selected).onClick {
            // The flag is flipped first, and the drawables below are then picked from the new
            // value.
            data.selected = !data.selected
            if (data.selected) {
                findViewById<RelativeLayout>(R.id.layout).setBackgroundResource(R.drawable.bk_blue_corner_solid)
                findViewById<ImageView>(R.id.selected).setBackgroundResource(R.drawable.br_select_large)
            } else {
                findViewById<RelativeLayout>(R.id.layout).setBackgroundResource(R.drawable.bk_white_corner4)
                findViewById<ImageView>(R.id.selected).setBackgroundResource(R.drawable.br_unselect_large)
            }
        }
    }
}
