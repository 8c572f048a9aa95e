/*
 * Shows the app version and opens three agreement pages in the shared web screen. Each entry
 * passes a title and an address through the navTitle and webUrl extras. The back control finishes
 * the activity. All wiring happens in initViewModel, and initViews is left empty.
 */
package com.company.transport.setting

import android.annotation.SuppressLint
import android.content.Intent
import android.widget.TextView
import com.company.core.base.BaseActivity
import com.company.core.component.NextItem
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.transport.R
import com.company.transport.web.WebActivity

class AboutActivity : BaseActivity(R.layout.activity_about) {

    override fun initViews() {

    }

    /**
     * The suppression covers building the label by concatenation. The versionName is appended with
     * no separator, so versionName "1.2" shows as "version1.2". getPackageInfo is called for the
     * app's own package.
     */
    @SuppressLint("SetTextI18n")
    override fun initViewModel() {
        findViewById<TextView>(R.id.tx_version).text = "version" +
                packageManager.getPackageInfo(packageName, 0).versionName

        // Each handler builds a fresh Intent. The three agreement handlers differ only in the
        // title and address they pass in the two extras.
        findViewById<NextItem>(R.id.item_secret).onClick {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("navTitle", "用户服务协议")
            intent.putExtra(
                "webUrl",
                "https://docs.freight.example/%E7%94%A8%E6%88%B7%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE2021.7.5.html"
            )
            startActivity(intent)
        }

        findViewById<NextItem>(R.id.item_about).onClick {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("navTitle", "隐私协议")
            intent.putExtra(
                "webUrl",
                "https://docs.freight.example/%E9%9A%90%E7%A7%81%E5%8D%8F%E8%AE%AE%EF%BC%88%E6%98%8E%E5%A4%A9%E8%BF%90%EF%BC%89.html"
            )
            startActivity(intent)
        }

        findViewById<NextItem>(R.id.item_rule).onClick {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("navTitle", "交易规则")
            intent.putExtra(
                "webUrl",
                "https://docs.freight.example/%E6%98%8E%E5%A4%A9%E8%BF%90%E5%B9%B3%E5%8F%B0%E4%BA%A4%E6%98%93%E8%A7%84%E5%88%99.html"
            )
            startActivity(intent)
        }

        // Closing is the only action here, and it ends this activity.
        findViewById<Touchable>(R.id.bn_back).onClick {
            finish()
        }
    }
}
