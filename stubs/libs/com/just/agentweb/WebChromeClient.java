// Replacement for the AgentWeb library (com.just.agentweb), which no registry serves here: the
// chrome client the app subclasses; it moves AgentWeb's progress bar.
package com.just.agentweb;

import android.view.View;
import android.webkit.WebView;

public class WebChromeClient extends android.webkit.WebChromeClient {
    /** The progress bar, set by AgentWeb; its width follows the progress. */
    View indicator;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (indicator == null) return;
        indicator.setScaleX(newProgress / 100f);
        indicator.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }
}
