package dortanex.tech.dsp.unfiled;

import android.webkit.WebViewClient;

/**
 * The WebViewClient of a creative; each screen supplies one that reports clicks its way.
 */
public abstract class CreativeWebViewClient extends WebViewClient {
}
