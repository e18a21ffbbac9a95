/*
 * Renders a native ad into asset views found by their cas_native_* ids, either in the view's own
 * inflated children or in an SDK template chosen by size. findAssetViews fills the asset fields
 * and the clickable list, exposed through the NativeAdAssetViews getters. The Renderer binds one
 * ad at a time: it unbinds the previous ad, and moves the view's children into a lazily created
 * container. It then binds text, icon, media and ad choices, hands the view and container to the
 * ad, and reports the show or failure to the ad's listener. setAdTemplateSize discards the
 * container, so the next bind rebuilds it around the new content.
 */
package com.velvovik.sdk.nativead;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdSize;
import com.velvovik.internal.content.nativead.NativeAdContentImpl;
import com.velvovik.internal.content.nativead.NativeAdInfoPopup;
import com.velvovik.internal.content.nativead.NativeAdViewBinder;
import com.velvovik.mediation.MediationNativeAdContent;
import com.velvovik.mediation.api.MediationAdListener;
import com.velvovik.sdk.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that renders a native ad into its asset views: the views of its own layout with the
 * cas_native_* ids, or those of the template that {@link #setAdTemplateSize} inflates.
 */
public class CASNativeView extends FrameLayout implements NativeAdAssetViews {

    @Nullable
    private TextView headlineView;
    @Nullable
    private TextView bodyView;
    @Nullable
    private TextView callToActionView;
    @Nullable
    private TextView advertiserView;
    @Nullable
    private TextView storeView;
    @Nullable
    private TextView priceView;
    @Nullable
    private TextView adLabelView;
    @Nullable
    private TextView reviewCountView;
    @Nullable
    private View starRatingView;
    @Nullable
    private ImageView iconView;
    @Nullable
    private CASMediaView mediaView;
    @Nullable
    private CASChoicesView adChoicesView;
    /**
     * Rebuilt by each findAssetViews; holds whichever of the headline, body, call to action, icon
     * and media views exist, in that order.
     */
    @NonNull
    private final List<View> clickableViews = new ArrayList<>();
    @Nullable
    private AdSize adTemplateSize;
    /** Holds the asset views; a network may wrap it in its own view while its ad is shown. */
    @Nullable
    private FrameLayout container;

    /**
     * Keeps the currently bound ad between bind and unbind calls.
     */
    @NonNull
    private final Renderer renderer = new Renderer();

    public CASNativeView(@NonNull Context context) {
        super(context);
    }

    public CASNativeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Collects the asset views from the layout inflated into this view when it is declared in
        // XML.
        findAssetViews(this);
    }

    /**
     * Looks up each asset by id under root; a missing id leaves its field null. The ad choices
     * view is kept only when it is a CASChoicesView, so another view type with that id is ignored.
     */
    private void findAssetViews(@NonNull View root) {
        headlineView = root.findViewById(R.id.cas_native_headline);
        bodyView = root.findViewById(R.id.cas_native_body);
        callToActionView = root.findViewById(R.id.cas_native_cta);
        advertiserView = root.findViewById(R.id.cas_native_advertiser);
        storeView = root.findViewById(R.id.cas_native_store);
        priceView = root.findViewById(R.id.cas_native_price);
        adLabelView = root.findViewById(R.id.cas_native_ad_badge);
        reviewCountView = root.findViewById(R.id.cas_native_reviews);
        starRatingView = root.findViewById(R.id.cas_native_rating);
        iconView = root.findViewById(R.id.cas_native_icon);
        mediaView = root.findViewById(R.id.cas_native_media_content);
        View choices = root.findViewById(R.id.cas_native_ad_choices);
        adChoicesView = choices instanceof CASChoicesView ? (CASChoicesView) choices : null;
        // Cleared first so a later lookup, after a template change, keeps no views of the old
        // layout.
        clickableViews.clear();
        for (View view : new View[]{headlineView, bodyView, callToActionView, iconView, mediaView}) {
            if (view != null) clickableViews.add(view);
        }
    }

    /** Renders the ad into the asset views; the ad's destroy() takes it out of this view. */
    public void setNativeAd(@NonNull NativeAdContent ad) {
        // Ads of any other NativeAdContent implementation are ignored and nothing is rendered for
        // them.
        if (ad instanceof NativeAdContentImpl) ((NativeAdContentImpl) ad).render(this);
    }

    /**
     * On first use moves every current child, in order, into a new container and adds it as the
     * only child filling this view; later calls return the same container until setAdTemplateSize
     * clears it.
     */
    @NonNull
    private FrameLayout getContainer() {
        if (container == null) {
            container = new FrameLayout(getContext());
            // Always takes index 0, since each removal shifts the remaining children down.
            while (getChildCount() > 0) {
                View child = getChildAt(0);
                removeViewAt(0);
                container.addView(child);
            }
            addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return container;
    }

    @Nullable
    @Override
    public TextView getHeadlineView() {
        return headlineView;
    }

    @Nullable
    @Override
    public TextView getBodyView() {
        return bodyView;
    }

    @Nullable
    @Override
    public TextView getCallToActionView() {
        return callToActionView;
    }

    @Nullable
    @Override
    public TextView getAdvertiserView() {
        return advertiserView;
    }

    @Nullable
    @Override
    public TextView getStoreView() {
        return storeView;
    }

    @Nullable
    @Override
    public TextView getPriceView() {
        return priceView;
    }

    @Nullable
    @Override
    public TextView getAdLabelView() {
        return adLabelView;
    }

    @Nullable
    @Override
    public TextView getReviewCountView() {
        return reviewCountView;
    }

    @Nullable
    @Override
    public View getStarRatingView() {
        return starRatingView;
    }

    @Nullable
    @Override
    public ImageView getIconView() {
        return iconView;
    }

    @Nullable
    @Override
    public CASMediaView getMediaView() {
        return mediaView;
    }

    @Nullable
    @Override
    public CASChoicesView getAdChoicesView() {
        return adChoicesView;
    }

    /**
     * Replaces the ad choices view found by id; the next findAssetViews overwrites it.
     */
    public void setAdChoicesView(@Nullable CASChoicesView view) {
        adChoicesView = view;
    }

    /**
     * Returns the live list rather than a copy, so callers see it change after findAssetViews.
     */
    @NonNull
    @Override
    public List<View> getClickableViews() {
        return clickableViews;
    }

    /** The size of the ad template this view shows, in dp. */
    @Nullable
    public AdSize getAdTemplateSize() {
        return adTemplateSize;
    }

    /** Replaces the content of this view with the SDK's template for the size. */
    public void setAdTemplateSize(@Nullable AdSize size) {
        adTemplateSize = size;
        // Removes the old content together with any container, and forgets the container so the
        // next bind rebuilds it.
        removeAllViews();
        container = null;
        if (size == null) return;
        // Picks a layout by height in dp: below 250 banner, below 400 medium rectangle, otherwise
        // fullscreen, landscape only when wider than high. For example 300x250 gives the mrec
        // layout and 320x480 the portrait fullscreen one.
        int layout = size.getHeight() < 250 ? R.layout.cas_native_ad_banner_view
                : size.getHeight() < 400 ? R.layout.cas_native_ad_mrec_view
                : size.getWidth() > size.getHeight() ? R.layout.cas_native_ad_fullscreen_landscape
                : R.layout.cas_native_ad_fullscreen_portrait;
        // Inflated with this view as parent so its layout params apply, but not attached until the
        // explicit addView.
        View template = LayoutInflater.from(getContext()).inflate(layout, this, false);
        addView(template);
        // Assets are searched in the template only, so views of the previous content are no longer
        // referenced.
        findAssetViews(template);
    }

    @NonNull
    public Renderer getRenderer() {
        return renderer;
    }

    /** Binds a native ad to this view and unbinds it. */
    public final class Renderer {
        @Nullable
        private MediationNativeAdContent boundAd;

        @Nullable
        public AdSize getAdSize() {
            return adTemplateSize;
        }

        /**
         * Sets the ad's assets into the view and hands the view to the ad's network. Outside the
         * info popup a click on the ad label opens the popup.
         */
        public void bind(@NonNull CASNativeView view, @NonNull MediationNativeAdContent ad,
                         int adChoicesPlacement, boolean inInfoPopup) {
            // Only one ad is bound at a time; the previous one is detached first.
            if (boundAd != null) unbind(view, boundAd);
            // Created before binding so the ad choices binding and the network's render get the
            // container that holds the assets.
            FrameLayout container = view.getContainer();
            NativeAdViewBinder.Companion.bindText(view, ad);
            NativeAdViewBinder.Companion.bindIcon(view, ad);
            NativeAdViewBinder.Companion.bindMedia(view, ad);
            NativeAdViewBinder.Companion.bindAdChoices(view, container, adChoicesPlacement, ad);
            Activity activity = findActivity(view.getContext());
            // The popup needs an Activity; with none found, or when rendering inside the popup
            // itself, the label gets no click listener.
            if (!inInfoPopup && view.adLabelView != null && activity != null) {
                view.adLabelView.setOnClickListener(v -> new NativeAdInfoPopup(activity, ad).show());
            }
            MediationAdListener listener = ad.getListener();
            // Without a listener the assets are still filled in, but the ad is not recorded as
            // bound and no show is reported.
            if (listener == null) return;
            boundAd = ad;
            // Any exception from the network's render is reported as a show failure with code 0
            // instead of reaching the caller.
            try {
                ad.onRenderedInView(view, container, view, listener);
                listener.onAdShowed(ad);
            } catch (Throwable e) {
                listener.onAdFailedToShow(ad, new AdError(0, "Render failed: " + e));
            }
        }

        public void unbind(@NonNull CASNativeView view, @NonNull MediationNativeAdContent ad) {
            // Unbinding an ad other than the bound one does nothing.
            if (boundAd != ad) return;
            boundAd = null;
            // Detach runs only while the container exists; after setAdTemplateSize cleared it, the
            // ad is only forgotten.
            if (view.container != null) ad.onDetachFromView(view, view.container, view);
        }
    }

    /**
     * Walks the ContextWrapper chain down to an Activity; gives null when the chain ends in
     * another kind of context.
     */
    @Nullable
    private static Activity findActivity(@Nullable Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
