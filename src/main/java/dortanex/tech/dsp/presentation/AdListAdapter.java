/*
 * RecyclerView adapter that gives each creative a full-size FrameLayout page. On bind it moves the
 * creative's own WebView into that page and sets the shared CreativeWebViewClient on it. The
 * WebViews belong to the creatives, not to the pages, so binding first detaches a WebView from
 * whatever parent holds it.
 */
package dortanex.tech.dsp.presentation;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import dortanex.tech.dsp.presentation.ads.AdCreative;
import dortanex.tech.dsp.unfiled.CreativeWebViewClient;

/**
 * Pages of a creative pager: one page per creative, holding that creative's WebView.
 */
public final class AdListAdapter extends RecyclerView.Adapter<AdListAdapter.PageHolder> {
    private final ArrayList<AdCreative> creatives;
    private final CreativeWebViewClient webViewClient;

    public AdListAdapter(ArrayList<AdCreative> creatives, CreativeWebViewClient webViewClient) {
        this.creatives = creatives;
        this.webViewClient = webViewClient;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout page = new FrameLayout(parent.getContext());
        page.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageHolder(page);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        // A recycled page is emptied first, so a creative without a WebView shows a blank page
        // instead of the previous creative's content.
        holder.page.removeAllViews();
        WebView webView = creatives.get(position).getWebView();
        if (webView == null) {
            return;
        }
        // A view can have only one parent. Without this step, addView throws when the WebView
        // still sits in an earlier page or in another layout.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.setWebViewClient(webViewClient);
        holder.page.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public int getItemCount() {
        return creatives.size();
    }

    static final class PageHolder extends RecyclerView.ViewHolder {
        final FrameLayout page;

        PageHolder(FrameLayout page) {
            super(page);
            this.page = page;
        }
    }
}
