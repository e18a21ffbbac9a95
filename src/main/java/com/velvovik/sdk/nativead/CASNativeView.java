package com.velvovik.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdSize;
import com.velvovik.mediation.MediationNativeAdContent;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that renders a native ad into its asset views. The native issue joins the renderer to
 * NativeAdViewBinder2 and the cas_native_* template layouts.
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
    @NonNull
    private final List<View> clickableViews = new ArrayList<>();
    @Nullable
    private AdSize adTemplateSize;

    @NonNull
    private final Renderer renderer = new Renderer();

    public CASNativeView(@NonNull Context context) {
        super(context);
    }

    public CASNativeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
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

    public void setAdChoicesView(@Nullable CASChoicesView view) {
        adChoicesView = view;
    }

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

    public void setAdTemplateSize(@Nullable AdSize size) {
        adTemplateSize = size;
    }

    @NonNull
    public Renderer getRenderer() {
        return renderer;
    }

    /** Binds a native ad to this view and unbinds it. */
    public final class Renderer {
        @Nullable
        public AdSize getAdSize() {
            return adTemplateSize;
        }

        public void bind(@NonNull CASNativeView view, @NonNull MediationNativeAdContent ad,
                         int adChoicesPlacement, boolean withClick) {
            throw new UnsupportedOperationException("joined by the native issue");
        }

        public void unbind(@NonNull CASNativeView view, @NonNull MediationNativeAdContent ad) {
            throw new UnsupportedOperationException("joined by the native issue");
        }
    }
}
