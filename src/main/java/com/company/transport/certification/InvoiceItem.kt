/*
 * Inflates the item_invoice layout into this FrameLayout and fills three FormItem rows from the
 * JSON: invoice type, coupon rate and city. The rows are filled only once, at construction, so
 * reassigning data later does not refresh them.
 */
package com.company.transport.certification

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.company.core.component.FormItem
import com.company.core.util.getString
import com.company.transport.R
import com.google.gson.JsonObject

class InvoiceItem constructor(context: Context,var data: JsonObject) :FrameLayout(context){
    init {
        addView(LayoutInflater.from(context).inflate(R.layout.item_invoice, null))
        init()
    }

    private fun init(){
        findViewById<FormItem>(R.id.item_invoice_type).setContent(data.getString("invoiceType"))
        // The coupon rate has a percent sign appended, e.g. "6" shows as "6%".
        findViewById<FormItem>(R.id.item_coupon_rate).setContent(data.getString("couponRate")+"%")
        findViewById<FormItem>(R.id.item_city).setContent(data.getString("city"))
    }

}
