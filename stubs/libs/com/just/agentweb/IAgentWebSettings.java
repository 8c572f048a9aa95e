// Replacement for the AgentWeb library (com.just.agentweb), which no registry serves here: what
// sets up the WebView's settings.
package com.just.agentweb;

import android.webkit.WebSettings;
import android.webkit.WebView;

public interface IAgentWebSettings<T extends WebSettings> {
    IAgentWebSettings<T> toSetting(WebView webView);

    T getWebSettings();
}
