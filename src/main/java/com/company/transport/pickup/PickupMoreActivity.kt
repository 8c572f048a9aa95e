/*
 * Shows the detail screen for one pickup order, identified by the serialNumber intent extra.
 * initViewModel asks PickupViewModel for the order info. Its callback fills the header fields,
 * appends one PickupUser row per goods entry, and builds and initializes a PickupDialog from the
 * same data. The download button opens that dialog, and the back button finishes the activity.
 */
package com.company.transport.pickup

import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.TitleText
import com.company.core.util.format2
import com.company.core.util.getString
import com.company.transport.R

class PickupMoreActivity : BaseActivity(R.layout.activity_pickup_more) {
    lateinit var pickupViewModel: PickupViewModel


    /**
     * Stays null until the getInfo callback runs, so a download tap before then is ignored by the
     * safe call.
     */
    var dialog: PickupDialog? = null

    override fun initViewModel() {
        // The intent must carry this extra, or the !! throws.
        val serialNumber = intent.getStringExtra("serialNumber")!!
        pickupViewModel = ViewModelProvider(this)[PickupViewModel::class.java]
        pickupViewModel.getInfo(serialNumber) {
            // The !! throws if the response carries no data.
            val data = it.data!!

            findViewById<TextView>(R.id.tx_originSn).text = "订单号 ${data.getString("originSn")}"
            findViewById<TextView>(R.id.tx_loadFullAddress).text = data.getString("loadingPlace")
            findViewById<TextView>(R.id.tx_unloadFullAddress).text = data.getString("unloadingPlace")
            findViewById<TitleText>(R.id.item_tonnes).setContent(data.getString("tonnes").format2())
            findViewById<TitleText>(R.id.item_time).setContent(data.getString("time"))

            for ((i, u) in data.getAsJsonArray("pickUpGoodsInfoCompAppListVos").withIndex()) {
                findViewById<LinearLayout>(R.id.ly_users).addView(PickupUser(this, u.asJsonObject, i))
            }
            dialog = PickupDialog(this, data)
            // init must run here so that showDialog later finds its BottomDialog ready.
            dialog!!.init()
        }
    }

    override fun initViews() {

    }


    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "bn_download")
    fun onDownload() {
        dialog?.showDialog()
    }
}
