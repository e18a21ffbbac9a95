// Stand-in for the Ogury ad SDK (com.ogury), which can't be had here; the rules are in core/internal/OguryState.java.
package com.ogury.ad;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ogury.ad.common.OguryMediation;
import com.ogury.core.internal.OguryState;

public class OguryBannerAdView extends FrameLayout {
    private final String adUnitId;
    private OguryBannerAdViewListener listener;
    private boolean loaded;
    private boolean impression;

    public OguryBannerAdView(Context context, String adUnitId, OguryBannerAdSize size, OguryMediation mediation) {
        super(context);
        this.adUnitId = adUnitId;
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.width * density));
        setMinimumHeight(Math.round(size.height * density));
    }

    public OguryBannerAdViewListener getListener() {
        return listener;
    }

    public void setListener(OguryBannerAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * The bid response is ignored in this stub, which always shows the same text view, whereas
     * Ogury's SDK loads the creative the bid response names.
     */
    public void load(String bidResponse) {
        OguryAdError error = OguryAdError.forLoad(adUnitId);
        OguryState.MAIN.post(() -> {
            if (error != null) {
                if (listener != null) listener.onAdError(this, error);
                return;
            }
            removeAllViews();
            TextView ad = new TextView(getContext());
            ad.setText("Ad");
            ad.setGravity(Gravity.CENTER);
            ad.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(this);
            });
            addView(ad, new LayoutParams(-1, -1));
            loaded = true;
            if (listener != null) listener.onAdLoaded(this);
            reportImpression();
        });
    }

    public void destroy() {
        removeAllViews();
        loaded = false;
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    private void reportImpression() {
        if (loaded && !impression && isAttachedToWindow() && listener != null) {
            impression = true;
            listener.onAdImpression(this);
        }
    }
}
