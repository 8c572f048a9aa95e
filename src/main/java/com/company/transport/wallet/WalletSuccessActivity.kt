/*
 * Shows a result screen whose text depends on the value extra. "failed" switches to the failure
 * title, hint, button label and icon. "withdrawal" switches to the withdrawal-accepted text. Any
 * other value, or no extra, leaves the layout's own content. The single button closes the screen
 * in every case.
 */
package com.company.transport.wallet

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.transport.R

/**
 * 结果页
 */
class WalletSuccessActivity : BaseActivity(R.layout.activity_wallet_success) {

    override fun initViewModel() {

    }

    override fun initViews() {
        val value = intent.getStringExtra("value")
        // Comparing a nullable String with == is null-safe, so a missing extra matches neither
        // branch.
        if (value == "failed") {
            findViewById<TextView>(R.id.tx_title).text = "认证申请失败"
            findViewById<TextView>(R.id.tx_content).text = "请检查您的账户信息填写的是否正确"
            findViewById<Button>(R.id.bn_back).text = "前往修改"
            // Only the failure case changes the icon; the withdrawal case keeps the layout's icon.
            findViewById<ImageView>(R.id.im_icon).setBackgroundResource(R.drawable.ic_failed)
        }
        if (value == "withdrawal") {
            findViewById<TextView>(R.id.tx_title).text = "申请提现成功"
            findViewById<TextView>(R.id.tx_content).text = "我们将在24小时内处理您的提现申请"
            findViewById<Button>(R.id.bn_back).text = "完成"
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

}
