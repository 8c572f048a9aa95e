/*
 * Result screen shown after a vehicle is submitted, worded by the "type" extra, with buttons back
 * to the main screen or to the previous screen.
 */
package com.company.transport.car

import android.content.Intent
import com.company.core.base.BaseActivity
import com.company.core.component.onClick
import com.company.transport.MainActivity
import com.company.transport.R
import kotlinx.android.synthetic.main.activity_car_result.*

class CarResultActivity : BaseActivity(R.layout.activity_car_result) {

    override fun initViews() {
        // Any other type, including a missing extra, gets the review wording.
        if (intent.getStringExtra("type") == "new") {
            tx_navtext.text = "新增车辆"
            bn_goback.text = "返回列表"
        } else {
            tx_navtext.text = "车辆审核"
            bn_goback.text = "返回详情"
        }

        bn_back.onClick {
            val intent = Intent(this@CarResultActivity, MainActivity::class.java)
            // Clear-top with single-top reuses an existing main screen instead of stacking
            // another, and flag 2 goes with it.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            intent.putExtra("flag", 2)
            startActivity(intent)
        }
        bn_goback.onClick {
            finish()
        }
    }

    override fun initViewModel() {

    }
}
