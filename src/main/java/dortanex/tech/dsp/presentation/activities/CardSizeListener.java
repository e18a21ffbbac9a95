/*
 * Sizes an ad's card view once its enclosing layout has been measured. On the first global layout
 * pass it converts the ad's width and height from dp to pixels and caps each at the layout's
 * measured size, so the card never exceeds its container.
 */
package dortanex.tech.dsp.presentation.activities;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import dortanex.tech.dsp.presentation.views.ViewUtils;
import dortanex.tech.dsp.unfiled.AdResponse;

public final class CardSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final FullscreenAdActivity activity;
    final LinearLayout layout;
    final AdResponse ad;
    final float density;
    final CardView cardView;

    public CardSizeListener(FullscreenAdActivity activity, LinearLayout layout, AdResponse ad, float density, CardView cardView) {
        this.activity = activity;
        this.layout = layout;
        this.ad = ad;
        this.density = density;
        this.cardView = cardView;
    }

    @Override
    public void onGlobalLayout() {
        // Unregisters itself first so the resize runs once; setLayoutParams below starts another
        // layout pass, which would otherwise call this listener again.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int adWidth = ViewUtils.Helper.dpToPx(ad.getWidth(), density);
        int adHeight = ViewUtils.Helper.dpToPx(ad.getHeight(), density);

        ViewGroup.LayoutParams cardParams = cardView.getLayoutParams();
        // Width and height are capped separately, so a wide ad in a narrow layout keeps its pixel
        // height but takes the layout's width.
        cardParams.width = Math.min(adWidth, layout.getMeasuredWidth());
        cardParams.height = Math.min(adHeight, layout.getMeasuredHeight());

        cardView.setLayoutParams(cardParams);
    }
}
