// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.mediation.nativeAds;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

public class MaxNativeAd {
    private final String title;
    private final String body;
    private final String advertiser;
    private final String callToAction;
    private final Double starRating;
    private final MaxNativeAdImage icon;
    private final MaxNativeAdImage mainImage;
    private final View mediaView;
    private final View optionsView;
    private final float mediaContentAspectRatio;
    private volatile boolean expired;

    /**
     * This stub takes every asset through one public constructor, whereas MAX builds a MaxNativeAd
     * through its Builder.
     */
    public MaxNativeAd(String title, String body, String advertiser, String callToAction, Double starRating,
                       MaxNativeAdImage icon, MaxNativeAdImage mainImage, View mediaView, View optionsView,
                       float mediaContentAspectRatio) {
        this.title = title;
        this.body = body;
        this.advertiser = advertiser;
        this.callToAction = callToAction;
        this.starRating = starRating;
        this.icon = icon;
        this.mainImage = mainImage;
        this.mediaView = mediaView;
        this.optionsView = optionsView;
        this.mediaContentAspectRatio = mediaContentAspectRatio;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Double getStarRating() {
        return starRating;
    }

    public MaxNativeAdImage getIcon() {
        return icon;
    }

    public MaxNativeAdImage getMainImage() {
        return mainImage;
    }

    public View getMediaView() {
        return mediaView;
    }

    public View getOptionsView() {
        return optionsView;
    }

    public float getMediaContentAspectRatio() {
        return mediaContentAspectRatio;
    }

    public boolean isExpired() {
        return expired;
    }

    /** Called when the loader destroys the ad. */
    public void expire() {
        expired = true;
    }

    public static class MaxNativeAdImage {
        private final Drawable drawable;
        private final Uri uri;

        /**
         * One constructor here takes both a drawable and a uri, either of which may be null,
         * whereas MAX has one constructor for a Drawable and one for a Uri.
         */
        public MaxNativeAdImage(Drawable drawable, Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
