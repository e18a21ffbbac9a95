package com.velvovik.sdk.nativead;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/** The views that show the assets of a native ad; any of them may be absent. */
public interface NativeAdAssetViews {
    @Nullable
    TextView getHeadlineView();

    @Nullable
    TextView getBodyView();

    @Nullable
    TextView getCallToActionView();

    @Nullable
    TextView getAdvertiserView();

    @Nullable
    TextView getStoreView();

    @Nullable
    TextView getPriceView();

    @Nullable
    TextView getAdLabelView();

    @Nullable
    TextView getReviewCountView();

    /** A rating bar or a text view. */
    @Nullable
    View getStarRatingView();

    @Nullable
    ImageView getIconView();

    @Nullable
    CASMediaView getMediaView();

    @Nullable
    CASChoicesView getAdChoicesView();

    /** The views that open the ad on a click; the list may be changed. */
    @NonNull
    List<View> getClickableViews();
}
