/*
 * Wraps one DSP response together with an optional WebView that renders its markup with JavaScript
 * and autoplaying media allowed, and passes the response's duration, type, button sizes and volume
 * on to callers. The WebView is made once in the constructor and never replaced. markViewable
 * sends a 'viewable' DOM event to the page at most once, while the shown flag is set by callers
 * only.
 */
package dortanex.tech.dsp.presentation.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import dortanex.tech.dsp.unfiled.AdResponse;

/**
 * A loaded creative: its DSP response and the WebView that renders its markup. Built on the UI
 * thread; a creative without markup has no WebView and is not shown.
 */
public class AdCreative {
    public final AdResponse response;
    private final WebView webView;
    private boolean viewable;
    private boolean shown;

    public AdCreative(Context context, AdResponse response) {
        this.response = response;
        // The markup is read twice here. A null markup leaves webView null, so getWebView returns
        // null and markViewable does nothing.
        this.webView = response.getMarkup() == null ? null : createWebView(context, response.getMarkup());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(Context context, String markup) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets audio and video in the markup start without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The chrome client gets this creative, so page-side callbacks can reach it.
        webView.setWebChromeClient(new CreativeWebChromeClient(this));
        webView.loadDataWithBaseURL(null, markup, "text/html", "utf-8", null);
        return webView;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Tells the page it is on screen, once.
     */
    public void markViewable() {
        if (viewable || webView == null) {
            return;
        }
        viewable = true;
        // The null callback discards the script's result.
        webView.evaluateJavascript("window.dispatchEvent(new Event('viewable'));", null);
    }

    public void markShown() {
        shown = true;
    }

    public boolean isShown() {
        return shown;
    }

    public long getDuration() {
        return response.getDuration();
    }

    public String getType() {
        return response.getType();
    }

    public int getCloseButtonSize() {
        return response.getCloseButtonSize();
    }

    public int getNextButtonSize() {
        return response.getNextButtonSize();
    }

    public boolean hasVolumeSetting() {
        return response.hasVolumeSetting();
    }

    public float getVolumeSetting() {
        return response.getVolumeSetting();
    }
}
