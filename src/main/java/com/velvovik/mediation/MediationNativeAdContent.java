/*
 * Holds the assets of one native ad, which a network adapter fills in through the setters and a
 * renderer reads back. It also builds the media and ad choices views, and it reports clicks on
 * views it takes over to the listener kept by MediationAdBase. The numeric and boolean fields
 * start at 0 and false until the adapter sets them.
 */
package com.velvovik.mediation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvovik.mediation.api.MediationAdListener;
import com.velvovik.mediation.core.MediationAdBase;
import com.velvovik.sdk.nativead.NativeAdAssetViews;

import java.util.List;

/** A loaded native ad of a network: its assets and the views it renders into. */
public abstract class MediationNativeAdContent extends MediationAdBase implements View.OnClickListener {
    @Nullable
    private String headline;
    @Nullable
    private String body;
    @Nullable
    private String callToAction;
    @Nullable
    private String advertiser;
    @Nullable
    private String store;
    @Nullable
    private String price;
    @Nullable
    private String reviewCount;
    @Nullable
    private String adLabel;
    @Nullable
    private Double starRating;
    @Nullable
    private Drawable icon;
    @Nullable
    private Uri iconUri;
    @Nullable
    private Drawable mediaImage;
    @Nullable
    private Uri mediaImageUri;
    /**
     * Stays 0 until an adapter sets it, so a reader must not treat 0 as a real ratio.
     */
    private float mediaContentAspectRatio;
    private int mediaContentHeightRequired;
    /**
     * Both flags are stored exactly as the adapter sets them; they are not derived from the image
     * fields, unlike getHasImageContent.
     */
    private boolean hasVideoContent;
    private boolean hasMediaContent;

    @Nullable
    public String getHeadline() {
        return headline;
    }

    public void setHeadline(@Nullable String value) {
        headline = value;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    public void setBody(@Nullable String value) {
        body = value;
    }

    @Nullable
    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(@Nullable String value) {
        callToAction = value;
    }

    @Nullable
    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(@Nullable String value) {
        advertiser = value;
    }

    @Nullable
    public String getStore() {
        return store;
    }

    public void setStore(@Nullable String value) {
        store = value;
    }

    @Nullable
    public String getPrice() {
        return price;
    }

    public void setPrice(@Nullable String value) {
        price = value;
    }

    @Nullable
    public String getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(@Nullable String value) {
        reviewCount = value;
    }

    @Nullable
    public String getAdLabel() {
        return adLabel;
    }

    public void setAdLabel(@Nullable String value) {
        adLabel = value;
    }

    @Nullable
    public Double getStarRating() {
        return starRating;
    }

    public void setStarRating(@Nullable Double value) {
        starRating = value;
    }

    @Nullable
    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(@Nullable Drawable value) {
        icon = value;
    }

    @Nullable
    public Uri getIconUri() {
        return iconUri;
    }

    public void setIconUri(@Nullable Uri value) {
        iconUri = value;
    }

    @Nullable
    public Drawable getMediaImage() {
        return mediaImage;
    }

    public void setMediaImage(@Nullable Drawable value) {
        mediaImage = value;
    }

    @Nullable
    public Uri getMediaImageUri() {
        return mediaImageUri;
    }

    public void setMediaImageUri(@Nullable Uri value) {
        mediaImageUri = value;
    }

    /** Width to height ratio of the media content. */
    public float getMediaContentAspectRatio() {
        return mediaContentAspectRatio;
    }

    public void setMediaContentAspectRatio(float value) {
        mediaContentAspectRatio = value;
    }

    /** The least template height in dp that shows the media content. */
    public int getMediaContentHeightRequired() {
        return mediaContentHeightRequired;
    }

    public void setMediaContentHeightRequired(int value) {
        mediaContentHeightRequired = value;
    }

    public boolean getHasVideoContent() {
        return hasVideoContent;
    }

    public void setHasVideoContent(boolean value) {
        hasVideoContent = value;
    }

    public boolean getHasMediaContent() {
        return hasMediaContent;
    }

    public void setHasMediaContent(boolean value) {
        hasMediaContent = value;
    }

    /** True when the ad has a media image. */
    public boolean getHasImageContent() {
        // Either form of image is enough: a URI with a null drawable still gives true.
        return mediaImage != null || mediaImageUri != null;
    }

    /** The ad choices content; null when the network has none. */
    @Nullable
    public View createAdChoicesContentView(@NonNull Context context) {
        // By default there is no ad choices view; a network that has one overrides this.
        return null;
    }

    /** The media content: by default an image of the media image. */
    @Nullable
    public View createMediaContentView(@NonNull Context context) {
        // Each field is read once, so the null check and the branch below see the same pair of
        // values.
        Drawable image = mediaImage;
        Uri imageUri = mediaImageUri;
        // With neither image there is no media view, and the caller gets null.
        if (image == null && imageUri == null) return null;
        ImageView view = new ImageView(context);
        // The drawable wins when both are set, so a URI set next to a drawable is ignored here.
        if (image != null) view.setImageDrawable(image);
        else view.setImageURI(imageUri);
        return view;
    }

    /** The ad was rendered in the view; networks register their views here. */
    public void onRenderedInView(@NonNull ViewGroup view, @NonNull ViewGroup container,
                                 @NonNull NativeAdAssetViews assets,
                                 @NonNull MediationAdListener listener) throws Exception {
    }

    /**
     * By default this does nothing; it is the counterpart of onRenderedInView for networks that
     * registered views there.
     */
    public void onDetachFromView(@NonNull ViewGroup view, @NonNull ViewGroup container,
                                 @NonNull NativeAdAssetViews assets) {
    }

    /** Clicks on the views are handled by {@link #onClick}. */
    public final void overrideClickHandling(@NonNull List<View> views) {
        // Each view's existing click listener is replaced by this ad. An empty list changes
        // nothing.
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    /** A click on the ad: reported to the listener. */
    @Override
    public void onClick(@Nullable View v) {
        // The listener is read once. After destroy() sets it to null in MediationAdBase, later
        // clicks are dropped and not reported.
        MediationAdListener listener = getListener();
        if (listener != null) listener.onAdClicked(this);
    }
}
