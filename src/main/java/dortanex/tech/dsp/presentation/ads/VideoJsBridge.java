/*
 * Methods a creative's JavaScript calls through a WebView bridge to report video start, progress,
 * completion and errors.
 */
package dortanex.tech.dsp.presentation.ads;

import android.webkit.JavascriptInterface;

public interface VideoJsBridge {
    @JavascriptInterface
    void reportComplete();

    @JavascriptInterface
    void reportProgress(float complete, float duration);

    @JavascriptInterface
    void reportError(String message);

    @JavascriptInterface
    void reportVideoStarted();
}
