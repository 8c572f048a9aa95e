// Replacement for the AgentWeb library (com.just.agentweb), which no registry serves here: the
// usual settings for H5 pages, with a hook that receives the AgentWeb once it is set up.
package com.just.agentweb;

import android.webkit.WebSettings;
import android.webkit.WebView;

public abstract class AbsAgentWebSettings implements IAgentWebSettings<WebSettings> {
    private WebSettings settings;

    /** JavaScript and DOM storage on, pages fitted to the width. */
    @Override
    public IAgentWebSettings<WebSettings> toSetting(WebView webView) {
        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        return this;
    }

    @Override
    public WebSettings getWebSettings() {
        return settings;
    }

    /** Called once the AgentWeb's WebView has these settings. */
    protected void bindAgentWebSupport(AgentWeb agentWeb) {
    }
}
