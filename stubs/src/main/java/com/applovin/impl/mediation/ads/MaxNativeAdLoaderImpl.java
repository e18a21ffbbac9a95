// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.impl.a3;
import com.applovin.impl.f3;
import com.applovin.impl.sdk.l;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import java.util.HashMap;
import java.util.Map;

public class MaxNativeAdLoaderImpl {
    private final String adUnitId;
    private final l sdk;
    /**
     * The extra parameters here and at the next field are only stored and never read in this stub,
     * whereas MAX sends extra parameters along with its ad requests.
     */
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdRevenueListener revenueListener;
    private MaxNativeAdListener nativeAdListener;

    private final a_2.a_3 events = new a_2.a_3() {
        @Override
        public void onImpression(f3 ad) {
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        }

        @Override
        public void onClick(f3 ad) {
            if (nativeAdListener != null) nativeAdListener.onNativeAdClicked(ad);
        }
    };

    public MaxNativeAdLoaderImpl(String adUnitId, l sdk) {
        this.adUnitId = adUnitId;
        this.sdk = sdk;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        nativeAdListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    /** Loads one ad; when a view is given, the ad is rendered into it. */
    public void loadAd(MaxNativeAdView view) {
        MaxError error = sdk.loadError(adUnitId);
        l.MAIN.post(() -> {
            if (nativeAdListener == null) return;
            if (error != null) {
                nativeAdListener.onNativeAdLoadFailed(adUnitId, error);
                return;
            }
            f3 ad = new f3(adUnitId, createAd(sdk.getContext()));
            sdk.c0().track(ad);
            if (view != null) render(view, ad);
            nativeAdListener.onNativeAdLoaded(view, ad);
        });
    }

    private MaxNativeAd createAd(Context context) {
        TextView options = new TextView(context);
        options.setText("i");
        // Every load here builds the same fixed texts, gray drawables and an "i" options view,
        // with no media view and no star rating, instead of the creative assets that MAX receives
        // from a mediated network.
        return new MaxNativeAd("Stand-in ad", "An ad of the AppLovin stand-in for unit " + adUnitId,
                "AppLovin stand-in", "Open", null,
                new MaxNativeAd.MaxNativeAdImage(new ColorDrawable(Color.GRAY), null),
                new MaxNativeAd.MaxNativeAdImage(new ColorDrawable(Color.DKGRAY), null),
                null, options, 16f / 9f);
    }

    public void destroy(MaxAd ad) {
        if (ad instanceof a3) sdk.c0().a((a3) ad);
        if (ad != null && ad.getNativeAd() != null) ad.getNativeAd().expire();
    }

    /** Fills the views bound in the view with the ad's assets and starts tracking it there. */
    public boolean render(MaxNativeAdView view, MaxAd ad) {
        MaxNativeAd nativeAd = ad == null ? null : ad.getNativeAd();
        if (!(ad instanceof f3) || nativeAd == null || nativeAd.isExpired()) return false;
        MaxNativeAdViewBinder binder = view.binder;
        setText(view, binder.titleTextViewId, nativeAd.getTitle());
        setText(view, binder.bodyTextViewId, nativeAd.getBody());
        setText(view, binder.advertiserTextViewId, nativeAd.getAdvertiser());
        setText(view, binder.callToActionButtonId, nativeAd.getCallToAction());
        View icon = find(view, binder.iconImageViewId);
        if (icon instanceof ImageView && nativeAd.getIcon() != null) {
            ((ImageView) icon).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        View media = nativeAd.getMediaView();
        if (media == null && nativeAd.getMainImage() != null) {
            ImageView image = new ImageView(view.getContext());
            image.setImageDrawable(nativeAd.getMainImage().getDrawable());
            media = image;
        }
        place(view, binder.mediaContentViewGroupId, media);
        place(view, binder.optionsContentViewGroupId, nativeAd.getOptionsView());
        view.render((f3) ad, events, sdk);
        return true;
    }

    private static View find(MaxNativeAdView view, int id) {
        return id == View.NO_ID ? null : view.findViewById(id);
    }

    private static void setText(MaxNativeAdView view, int id, String text) {
        View target = find(view, id);
        if (target instanceof TextView && text != null) ((TextView) target).setText(text);
    }

    /** Puts the content into an empty group; a group that holds views already is left as it is. */
    private static void place(MaxNativeAdView view, int id, View content) {
        View group = find(view, id);
        if (!(group instanceof ViewGroup) || content == null || ((ViewGroup) group).getChildCount() > 0) return;
        if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
        ((ViewGroup) group).addView(content, new ViewGroup.LayoutParams(-1, -1));
    }
}
