/*
 * Adapts the SDK's banner callbacks to the mediation BannerAdapterListener. It attaches the
 * adapter's fixed MediationInfo to click, shown, impression and loaded events and converts
 * throwables with DortanexAdapter.mapError.
 */
package dortanex.tech.adapters.dortanex;

import dortanex.tech.dsp.presentation.views.DortanexBannerView;
import dortanex.tech.dsp.unfiled.DspBannerListener;
import dortanex.tech.dsp.unfiled.RequestInfo;
import dortanex.tech.unfiled.BannerAdapterListener;

public class DortanexBannerListener implements DspBannerListener {
    private final BannerAdapterListener listener;

    public DortanexBannerListener(BannerAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdClicked() {
        listener.onClicked(DortanexAdapter.mapMediationInfo());
    }

    @Override
    public void onAdClosed() {
        listener.onAdClosed();
    }

    @Override
    public void onAdLoadFailed(Throwable throwable, RequestInfo requestInfo) {
        // Load failures keep RequestInfo, so the AdException carries request IDs; show failures
        // below pass null and get an empty map.
        listener.onAdLoadFailed(DortanexAdapter.mapError(throwable, requestInfo));
    }

    /**
     * The load callback without a view is ignored; the caller is told only by the overload that
     * carries the banner view.
     */
    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdLoaded(DortanexBannerView dortanexBannerView) {
        listener.onAdLoaded(DortanexAdapter.mapMediationInfo(), dortanexBannerView);
    }

    @Override
    public void onAdShowFailed(Throwable throwable) {
        listener.onAdShowFailed(DortanexAdapter.mapError(throwable, null));
    }

    @Override
    public void onAdShown() {
        listener.onAdShown(DortanexAdapter.mapMediationInfo());
    }

    @Override
    public void onBannerDestroy() {
        listener.onBannerDestroy();
    }

    @Override
    public void onImpression() {
        listener.onImpression(DortanexAdapter.mapMediationInfo());
    }
}
