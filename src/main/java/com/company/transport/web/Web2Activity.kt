/*
 * Shows a web page inside an AgentWeb container that fills the webcontent layout, loading the URL
 * from the "webUrl" extra and putting the "navTitle" extra in the title bar. initViews builds the
 * AgentWeb instance, starts loading, then exposes an AndroidInterface object to page scripts under
 * the name "injectedObject". The pause, resume and destroy overrides pass each event on to the
 * AgentWeb lifecycle, so they depend on initViews having set mAgentWeb first. The on-screen back
 * button and the hardware back key both step back through web history while there is any, and
 * otherwise close the activity.
 */
package com.company.transport.web

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Checkable
import android.widget.LinearLayout
import android.widget.TextView
import com.company.common.ext.lastClickTime
import com.company.core.base.BaseActivity
import com.company.core.component.Touchable
import com.company.core.util.log
import com.company.transport.R
import com.just.agentweb.AbsAgentWebSettings
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.IAgentWebSettings
import com.just.agentweb.WebChromeClient

/**
 * H5 容器页面.
 */
class Web2Activity : BaseActivity(R.layout.activity_web2) {

    /**
     * Assigned once in initViews and read by the back handlers and every lifecycle override.
     */
    lateinit var mAgentWeb: AgentWeb

    override fun initViews() {
        val navtext = findViewById<TextView>(R.id.tx_navtext);
        navtext.text=intent.getStringExtra("navTitle")
        val bnBack: View = findViewById<Touchable>(R.id.bn_back)
        bnBack.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            // ignore clicks that follow the previous one within 600 ms
            if (currentTimeMillis - lastClickTime > 600L || bnBack is Checkable) {
                // The timestamp changes only when a click is accepted, so with an accepted click
                // at 0 ms, a click at 400 ms is dropped and one at 700 ms is handled. A Checkable
                // button skips the time check.
                lastClickTime = currentTimeMillis
                if (mAgentWeb!!.webCreator.webView.canGoBack()) {
                    mAgentWeb!!.back()
                } else {
                    finish()
                }
            }
        }

        log("html-url-------------" + intent.getStringExtra("webUrl"))
        // The "webUrl" extra must be present, because the !! in go throws a NullPointerException
        // when it is missing. Loading starts before the JavaScript object below is registered.
        mAgentWeb = AgentWeb.with(this)//传入Activity
            .setAgentWebParent(
                findViewById<LinearLayout>(R.id.webcontent),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            .useDefaultIndicator(-1, 3)//使用默认进度条
            .setAgentWebWebSettings(getSettings())//设置 AbsAgentWebSettings
            .setWebChromeClient(mWebChromeClient)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK) //严格模式 Android 4.2.2 以下会放弃注入对象 ，使用AgentWebView  没有影响
            .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
            .interceptUnkownUrl() //拦截找不到相关页面的Scheme
            .createAgentWeb()
            .ready()
            .go(intent.getStringExtra("webUrl")!!)//H5地址
        if (mAgentWeb != null) {
            mAgentWeb!!.jsInterfaceHolder.addJavaObject("injectedObject", AndroidInterface(mAgentWeb, this))
        }
    }

    private val mWebChromeClient: com.just.agentweb.WebChromeClient = object : com.just.agentweb.WebChromeClient() {
        // The title bar starts with navTitle. A page title beginning with "购买套餐" replaces it with
        // exactly that text, any other non-empty title blanks it, and an empty title leaves it
        // unchanged.
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            if (findViewById<TextView>(R.id.tx_navtext) != null) {
                if (title.isNotEmpty()) {
                    if (title.startsWith("购买套餐")) {
                        findViewById<TextView>(R.id.tx_navtext).text="购买套餐"
                    } else {
                        findViewById<TextView>(R.id.tx_navtext).text=""
                    }
                }
            }
        }
    }


    override fun onPause() {
        if (mAgentWeb != null)
            mAgentWeb.webLifeCycle?.onPause()
        super.onPause()
    }

    override fun onResume() {
        if (mAgentWeb != null)
            mAgentWeb.webLifeCycle?.onResume()
        super.onResume()
    }

    override fun onDestroy() {
        if (mAgentWeb != null)
            mAgentWeb.webLifeCycle?.onDestroy()
        super.onDestroy()
    }

    /**
     * Only the back key is handled here, and super is not called for it. Every other key goes to
     * the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mAgentWeb!!.webCreator.webView.canGoBack()) {
                mAgentWeb!!.back()
            } else {
                finish()
            }
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Uses the AbsAgentWebSettings defaults, and the empty bindAgentWebSupport adds no extra
     * setup.
     */
    private fun getSettings(): IAgentWebSettings<*> {
        return object : AbsAgentWebSettings() {
            override fun bindAgentWebSupport(agentWeb: AgentWeb) {}
        }
    }

    override fun initViewModel() {

    }

}
