/*
 * A one-shot pre-draw hook that lets a BannerView scale itself. It unregisters on its first call,
 * then scales the banner only once the banner has a nonzero size.
 */
package dortanex.tech.core;

import android.view.ViewTreeObserver;

public final class BannerPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    final BannerView bannerView;

    public BannerPreDrawListener(BannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public boolean onPreDraw() {
        if (bannerView.getViewTreeObserver().isAlive()) {
            bannerView.getViewTreeObserver().removeOnPreDrawListener(this);
        }

        // With no size yet, a layout pass is posted instead; the resulting onSizeChanged
        // re-registers this listener. Returning true lets the frame draw.
        if (bannerView.getWidth() == 0 || bannerView.getHeight() == 0) {
            bannerView.post(bannerView::requestLayout);
            return true;
        }

        bannerView.applyScale();
        return true;
    }

}
