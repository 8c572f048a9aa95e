/*
 * Shows either a remote page or a piece of inline HTML, chosen from the intent extras. A non-empty
 * "webUrl" is loaded into view_web. Without one, a non-empty "webContent" is wrapped by
 * getHtmlData and rendered in view_web_text, with its ll_webview container made visible. When both
 * are empty, neither view loads anything. onDestroy detaches and destroys view_web.
 */
package com.company.transport.web

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.transport.R

/**
 * H5 容器页面.
 */
class WebActivity : BaseActivity(R.layout.activity_web) {

    override fun initViews() {
        findViewById<TextView>(R.id.tx_navtext).text=intent.getStringExtra("navTitle")
        val url = intent.getStringExtra("webUrl")
        val content = intent.getStringExtra("webContent")
        if(url.isNullOrEmpty()){
            if(!content.isNullOrEmpty()) {
                findViewById<LinearLayout>(R.id.ll_webview).visibility = View.VISIBLE
                // Both branches make the same call, so the SDK level does not change the result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    findViewById<WebView>(R.id.view_web_text).loadDataWithBaseURL(null, getHtmlData(content), "text/html", "utf-8", null)
                } else {
                    findViewById<WebView>(R.id.view_web_text).loadDataWithBaseURL(null, getHtmlData(content), "text/html", "utf-8", null)
                }
            }
        }else{
            findViewById<WebView>(R.id.view_web).loadUrl(url)
        }
        findViewById<Touchable>(R.id.bn_back).onClick { finish() }

        // The 80 percent text zoom applies only to view_web, not to view_web_text.
        findViewById<WebView>(R.id.view_web).settings.setTextZoom(80) //调整文字大小
    }

    @OnClick(id = "bn_back")
    fun onBack(){
        finish()
    }

    override fun onDestroy() {
        super.onDestroy() //释放资源

        // The view is removed from its parent before destroy is called. view_web_text is not
        // destroyed here.
        if (findViewById<WebView>(R.id.view_web) != null) {
            findViewById<WebView>(R.id.view_web).clearHistory();
            val parent: ViewGroup = findViewById<WebView>(R.id.view_web).parent as ViewGroup
            val webView = findViewById<WebView>(R.id.view_web)
            parent?.removeView(webView)
            webView.destroy()
        }
    }

    override fun initViewModel() {
    }

    /**
     * Wraps the fragment in a page whose viewport is the device width at scale 1.0. A null
     * argument would appear as the text "null", but the only caller passes non-empty content.
     */
    private fun getHtmlData(bodyHTML: String?): String {
        val head = "<head>" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"></head>"
        return "<html>$head<body>$bodyHTML</body></html>"
    }

}
