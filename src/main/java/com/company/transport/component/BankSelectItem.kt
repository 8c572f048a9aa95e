/*
 * Shows one selectable bank card with its name, a masked account number and an optional remote
 * icon, and keeps its own select flag. Each tap on bn_select first calls the callback set by
 * onSelectBeforeChanged, then swaps the icon and flips select. clear() resets both the icon and
 * the flag without calling the callback. isSelect and getValue let the owner read back the state
 * and the card's JSON.
 */
package com.company.transport.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.core.util.getString
import com.company.transport.R
import com.google.gson.JsonObject

class BankSelectItem(context: Context, data: JsonObject) : FrameLayout(context) {
    var callback: (() -> Unit)? = null
    var select = false
    var data: JsonObject? = data

    companion object {
        val icons = hashMapOf(
            "兴业银行" to R.drawable.ic_bank_0,
            "网商银行" to R.drawable.ic_bank_1,
            "中国工商银行" to R.drawable.ic_bank_2,
            "中国农业银行" to R.drawable.ic_bank_3,
            "中国建设银行" to R.drawable.ic_bank_4,
            "中国银行" to R.drawable.ic_bank_5,
            "交通银行" to R.drawable.ic_bank_6,
            "中国邮政银行" to R.drawable.ic_bank_7,
            "招商银行" to R.drawable.ic_bank_8,
            "浦发银行" to R.drawable.ic_bank_9,
            "光大银行" to R.drawable.ic_bank_10,
            "广发银行" to R.drawable.ic_bank_11,
            "平安银行" to R.drawable.ic_bank_12,
            "中信银行" to R.drawable.ic_bank_13,
            "华夏银行" to R.drawable.ic_bank_14,
            "渤海银行" to R.drawable.ic_bank_15,
            "恒丰银行" to R.drawable.ic_bank_16,
            "浙商银行" to R.drawable.ic_bank_17,
            "民生银行" to R.drawable.ic_bank_18,
        )
    }

    init {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_bank_select, null)
        addView(view)
        init(data)
    }

    fun init(data: JsonObject) {
        findViewById<Touchable>(R.id.bn_select).onClick {
            // Runs before the flip, so isSelect() called from inside the callback still returns
            // the state from before this tap.
            callback?.let { it() }
            // The icon is chosen from the old value: with select false it shows selected, and
            // select then becomes true.
            findViewById<Touchable>(R.id.bn_select).setIcon(
                if (select) R.drawable.select else R.drawable.selected
            )
            select = !select
        }
        val title = findViewById<TextView>(R.id.tx_title)
        val name = getString(data, "name")
        title.text = name
        val acctNo = findViewById<TextView>(R.id.tx_content)
        // For an acctNo ending in 5678 the text is the prefix, then 5678, then the suffix added
        // below; an acctNo shorter than four characters makes substring throw.
        val no = "尾号" + getString(data, "acctNo").substring(getString(data, "acctNo").length - 4)
        acctNo.text = "${no}储蓄卡"
        val icon = getString(data, "icon")
        // With no icon value the ImageView keeps whatever image the layout gives it.
        if (!icon.isNullOrEmpty()) {
            Glide.with(context).load(icon).into(findViewById<ImageView>(R.id.ic_bank))
        }
    }

    fun isSelect(): Boolean {
        return select
    }

    fun getValue(): JsonObject {
        // Inside this class data is only set from the non-null constructor argument, so !! holds
        // unless outside code assigns null.
        return data!!
    }

    fun clear() {
        findViewById<Touchable>(R.id.bn_select).setIcon(R.drawable.select)
        select = false
    }

    fun onSelectBeforeChanged(callback: () -> Unit) {
        this.callback = callback
    }
}
