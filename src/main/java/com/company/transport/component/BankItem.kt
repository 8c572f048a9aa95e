/*
 * Builds one bank-card row from a JSON object: the bank name picks a background drawable from bks,
 * the last four characters of acctNo are shown in brackets, and status picks a coloured dot and
 * label. Construction inflates item_bank and runs init() once, so the row shows data as it was at
 * that moment. Only cards whose status is not "succeeded" get a tap handler, which passes the JSON
 * id to callback. Because callback is read at tap time, setClick can be called after construction.
 */
package com.company.transport.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.company.core.component.onClick
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.log
import com.company.transport.R
import com.google.gson.JsonObject

class BankItem(context: Context, var data: JsonObject, var first: Boolean): FrameLayout(context) {
    /**
     * Read when the row is tapped, so it may stay null until setClick assigns it; a tap with no
     * callback does nothing.
     */
    var callback: ((id: Int) -> Unit)? = null
    var deleteCallback: ((id: Int) -> Unit)? = null

    init {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_bank, null)
        addView(view)
        init()
    }

    companion object {
        /**
         * Keyed by the exact bank name string; a name not found here falls back to bk_bank_none in
         * init().
         */
        val bks = hashMapOf(
            "兴业银行" to R.drawable.bk_bank_0,
            "网商银行" to R.drawable.bk_bank_1,
            "中国工商银行" to R.drawable.bk_bank_2,
            "中国农业银行" to R.drawable.bk_bank_3,
            "中国建设银行" to R.drawable.bk_bank_4,
            "中国银行" to R.drawable.bk_bank_5,
            "交通银行" to R.drawable.bk_bank_6,
            "中国邮政银行" to R.drawable.bk_bank_7,
            "招商银行" to R.drawable.bk_bank_8,
            "浦发银行" to R.drawable.bk_bank_9,
            "光大银行" to R.drawable.bk_bank_10,
            "广发银行" to R.drawable.bk_bank_11,
            "平安银行" to R.drawable.bk_bank_12,
            "中信银行" to R.drawable.bk_bank_13,
            "华夏银行" to R.drawable.bk_bank_14,
            "渤海银行" to R.drawable.bk_bank_15,
            "恒丰银行" to R.drawable.bk_bank_16,
            "浙商银行" to R.drawable.bk_bank_17,
            "民生银行" to R.drawable.bk_bank_18,
        )
    }

    private fun init() {
        log("$data----------data----------")
        val name = getString(data, "name")
        // bks[name] is typed as nullable even after containsKey succeeds, hence the null check
        // before loading.
        val bk = if (bks.containsKey(name)) bks[name] else R.drawable.bk_bank_none
        if (bk != null) {
            Glide.with(context).load(bk).into(findViewById<ImageView>(R.id.im_back))
        }
        findViewById<TextView>(R.id.tx_name).text = name
        val id = findViewById<TextView>(R.id.acctNo)
        // Takes the final four characters, e.g. acctNo 6222000012345678 gives (5678); acctNo must
        // be at least four characters long or substring throws.
        id.text = "(${getString(data, "acctNo").substring(getString(data, "acctNo").length - 4)})"
        // "init" and "unverified" share the orange dot, and any other status value falls to the
        // red branch.
        when (getString(data, "status")) {
            "init", "unverified" -> {
                findViewById<View>(R.id.status).setBackgroundResource(R.drawable.dot_ora)
                findViewById<TextView>(R.id.tx_status).text = "认证中"
            }
            "succeeded" -> {
                findViewById<View>(R.id.status).setBackgroundResource(R.drawable.dot_green)
                findViewById<TextView>(R.id.tx_status).text = "已认证"
                // Verified cards are not clickable
                return
            }
            else -> {
                findViewById<View>(R.id.status).setBackgroundResource(R.drawable.dot_red)
                findViewById<TextView>(R.id.tx_status).text = "认证失败"
            }
        }
        val layout =  findViewById<FrameLayout>(R.id.layout)
        // Reached only from the orange and red branches, since the succeeded branch returns before
        // the handler is attached.
        layout.onClick {
            callback?.let { it(getInt(data, "id")) }
        }
    }

    fun setClick(callback: (id: Int)->Unit) {
        this.callback = callback
    }

    fun setDelete(callback: (id: Int)->Unit) {
        this.deleteCallback = callback
    }

}
