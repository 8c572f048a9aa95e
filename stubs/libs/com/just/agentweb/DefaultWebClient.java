// Replacement for the AgentWeb library (com.just.agentweb), which no registry serves here: the
// WebViewClient AgentWeb installs. http(s) pages load in the WebView; a link to another app (any
// other scheme an installed app handles) is opened after asking; a scheme nothing handles is
// dropped when AgentWeb intercepts unknown URLs. A main-frame load error shows AgentWeb's error page.
package com.just.agentweb;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DefaultWebClient extends WebViewClient {
    /** How a link into another app is handled. */
    public enum OpenOtherPageWays { ASK }

    private final AgentWeb agentWeb;
    private boolean mainFrameFailed;

    DefaultWebClient(AgentWeb agentWeb) {
        this.agentWeb = agentWeb;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https")) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(agentWeb.activity.getPackageManager()) == null) return agentWeb.interceptUnknownUrl;
        if (agentWeb.openOtherPageWays == OpenOtherPageWays.ASK) {
            new AlertDialog.Builder(agentWeb.activity)
                    .setMessage("即将离开当前页面，打开其他应用")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("打开", (dialog, which) -> agentWeb.activity.startActivity(intent))
                    .show();
        } else {
            agentWeb.activity.startActivity(intent);
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mainFrameFailed = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame()) {
            mainFrameFailed = true;
            agentWeb.showErrorView(true);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!mainFrameFailed) agentWeb.showErrorView(false);
    }
}
