package dortanex.tech.dsp.presentation.views;

import android.webkit.WebView;

import dortanex.tech.dsp.unfiled.CreativeWebViewClient;

/**
 * Hands every link of the banner creative to the banner view, which counts the click and opens
 * the link outside the app.
 */
public final class BannerWebViewClient extends CreativeWebViewClient
{
    final DortanexBannerView bannerView;

    public BannerWebViewClient(DortanexBannerView bannerView)
    {
        this.bannerView = bannerView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        bannerView.handleWebViewUrl(view, url);
        // Returning true stops the WebView from loading any link itself, so the creative page
        // stays in place.
        return true;
    }
}
