// Replacement for the AgentWeb library (com.just.agentweb), which no registry serves here: a
// WebView set up by a builder chain, with a progress bar, an error page and JS objects.
package com.just.agentweb;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

/**
 * {@code AgentWeb.with(activity)...createAgentWeb().ready().go(url)}: a real WebView, in a frame
 * added to the given parent, with the progress bar on top and the error page (when set) shown
 * over it after a main-frame load error; a click on the error page (or on its view with the given
 * id) loads the page again.
 */
public class AgentWeb {
    /**
     * Only STRICT_CHECK exists in this stub, while AgentWeb's SecurityType also has DEFAULT_CHECK.
     */
    public enum SecurityType { STRICT_CHECK }

    final Activity activity;
    final DefaultWebClient.OpenOtherPageWays openOtherPageWays;
    final boolean interceptUnknownUrl;
    private final SecurityType securityType;
    private final IAgentWebSettings<?> settings;
    private final FrameLayout frame;
    private final WebView webView;
    private final int errorLayout;
    private final int errorClickId;
    private View errorView;

    private AgentWeb(Builder builder) {
        activity = builder.activity;
        openOtherPageWays = builder.openOtherPageWays;
        interceptUnknownUrl = builder.interceptUnknownUrl;
        securityType = builder.securityType;
        settings = builder.settings;
        errorLayout = builder.errorLayout;
        errorClickId = builder.errorClickId;
        webView = new WebView(activity);
        frame = new FrameLayout(activity);
        frame.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebChromeClient chromeClient = builder.chromeClient != null ? builder.chromeClient : new WebChromeClient();
        if (builder.indicatorHeightDp > 0) {
            View indicator = new View(activity);
            indicator.setBackgroundColor(builder.indicatorColor == -1 ? Color.parseColor("#1E88E5") : builder.indicatorColor);
            indicator.setPivotX(0);
            indicator.setScaleX(0);
            int height = (int) (builder.indicatorHeightDp * activity.getResources().getDisplayMetrics().density + 0.5f);
            frame.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
            chromeClient.indicator = indicator;
        }
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new DefaultWebClient(this));
        if (builder.parentLayoutParams != null) builder.parent.addView(frame, builder.parentLayoutParams);
        else builder.parent.addView(frame);
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public WebCreator getWebCreator() {
        return () -> webView;
    }

    /** Goes back in the WebView's history; false when there is nothing to go back to. */
    public boolean back() {
        if (!webView.canGoBack()) return false;
        webView.goBack();
        return true;
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return new JsInterfaceHolder() {
            @Override
            public JsInterfaceHolder addJavaObject(String name, Object object) {
                if (securityType == SecurityType.STRICT_CHECK && !hasJavascriptInterface(object)) {
                    // Under STRICT_CHECK, an object with no @JavascriptInterface method is only
                    // logged and left out here, while AgentWeb throws a JsInterfaceObjectException
                    // for it.
                    Log.w("AgentWeb", name + ": " + object.getClass().getName() + " has no @JavascriptInterface method, not added");
                } else {
                    webView.addJavascriptInterface(object, name);
                }
                return this;
            }
        };
    }

    private static boolean hasJavascriptInterface(Object object) {
        for (Method method : object.getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) return true;
        }
        return false;
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle() {
            @Override
            public void onPause() {
                webView.onPause();
            }

            @Override
            public void onResume() {
                webView.onResume();
            }

            @Override
            public void onDestroy() {
                ViewGroup parent = (ViewGroup) frame.getParent();
                if (parent != null) parent.removeView(frame);
                frame.removeAllViews();
                webView.destroy();
            }
        };
    }

    void showErrorView(boolean show) {
        if (errorLayout == 0 || (!show && errorView == null)) return;
        if (errorView == null) {
            errorView = LayoutInflater.from(activity).inflate(errorLayout, frame, false);
            View clickable = errorClickId == -1 ? errorView : errorView.findViewById(errorClickId);
            if (clickable != null) clickable.setOnClickListener(v -> {
                showErrorView(false);
                webView.reload();
            });
            frame.addView(errorView);
        }
        errorView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void ready() {
        IAgentWebSettings<?> setting = settings != null ? settings : new AbsAgentWebSettings() {
        };
        setting.toSetting(webView);
        if (setting instanceof AbsAgentWebSettings) ((AbsAgentWebSettings) setting).bindAgentWebSupport(this);
    }

    public interface WebCreator {
        WebView getWebView();
    }

    public interface JsInterfaceHolder {
        /** The object's @JavascriptInterface methods become callable from the page's JS as window.name. */
        JsInterfaceHolder addJavaObject(String name, Object object);
    }

    public interface WebLifeCycle {
        void onPause();

        void onResume();

        /** Takes the WebView out of its parent and destroys it. */
        void onDestroy();
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams parentLayoutParams;
        private int indicatorColor;
        private int indicatorHeightDp;
        private IAgentWebSettings<?> settings;
        private WebChromeClient chromeClient;
        private SecurityType securityType;
        private int errorLayout;
        private int errorClickId = -1;
        private DefaultWebClient.OpenOtherPageWays openOtherPageWays;
        private boolean interceptUnknownUrl;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.parentLayoutParams = layoutParams;
            return this;
        }

        /** A progress bar heightDp high; color -1 for the default colour. */
        public Builder useDefaultIndicator(int color, int heightDp) {
            indicatorColor = color;
            indicatorHeightDp = heightDp;
            return this;
        }

        public Builder setAgentWebWebSettings(IAgentWebSettings<?> settings) {
            this.settings = settings;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient chromeClient) {
            this.chromeClient = chromeClient;
            return this;
        }

        /** STRICT_CHECK: an object without any @JavascriptInterface method is not added. */
        public Builder setSecurityType(SecurityType securityType) {
            this.securityType = securityType;
            return this;
        }

        /** clickViewId -1: the whole error page reloads on click. */
        public Builder setMainFrameErrorView(int layoutRes, int clickViewId) {
            errorLayout = layoutRes;
            errorClickId = clickViewId;
            return this;
        }

        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            openOtherPageWays = ways;
            return this;
        }

        /** Links with a scheme that no app handles are dropped instead of loaded. */
        public Builder interceptUnkownUrl() {
            interceptUnknownUrl = true;
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            if (parent == null) throw new IllegalStateException("setAgentWebParent first");
            return new PreAgentWeb(new AgentWeb(this));
        }
    }

    public static class PreAgentWeb {
        private final AgentWeb agentWeb;
        private boolean ready;

        PreAgentWeb(AgentWeb agentWeb) {
            this.agentWeb = agentWeb;
        }

        /** Applies the settings. */
        public PreAgentWeb ready() {
            if (!ready) agentWeb.ready();
            ready = true;
            return this;
        }

        public AgentWeb go(String url) {
            ready();
            agentWeb.webView.loadUrl(url);
            return agentWeb;
        }
    }
}
