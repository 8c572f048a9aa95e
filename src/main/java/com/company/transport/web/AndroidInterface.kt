package com.company.transport.web

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.just.agentweb.AgentWeb

/**
 * JS bridge of the H5 package page, registered by Web2Activity as window.injectedObject. JS calls
 * arrive on a WebView thread, so each one is handed to the main thread. It only moves the page:
 * buying stays with the H5 page and the server.
 */
class AndroidInterface(private val agentWeb: AgentWeb, private val activity: Activity) {

    private val deliver = Handler(Looper.getMainLooper())

    /** Back in the page's history, or closes the container when there is none (as its back button). */
    @JavascriptInterface
    fun goBack() {
        deliver.post {
            if (!agentWeb.back()) {
                activity.finish()
            }
        }
    }

    /** Closes the H5 container, back to the package centre. */
    @JavascriptInterface
    fun closePage() {
        deliver.post {
            activity.finish()
        }
    }
}
