/*
 * Forwards interstitial SDK callbacks to the mediation InterstitialAdapterListener. It adds the
 * fixed MediationInfo to click, load and shown events and maps throwables through
 * DortanexAdapter.mapError. DortanexAdapter creates one wrapper per load and another per show.
 */
package dortanex.tech.adapters.dortanex;

import dortanex.tech.dsp.unfiled.DspInterstitialListener;
import dortanex.tech.dsp.unfiled.RequestInfo;
import dortanex.tech.unfiled.InterstitialAdapterListener;

class DortanexInterstitialListener implements DspInterstitialListener {
    private final InterstitialAdapterListener listener;

    DortanexInterstitialListener(InterstitialAdapterListener listener) {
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
        // RequestInfo is passed on so the error's extra info holds request IDs.
        listener.onAdLoadFailed(DortanexAdapter.mapError(throwable, requestInfo));
    }

    @Override
    public void onAdLoaded() {
        listener.onAdLoaded(DortanexAdapter.mapMediationInfo());
    }

    @Override
    public void onAdShowFailed(Throwable throwable) {
        listener.onAdShowFailed(DortanexAdapter.mapError(throwable, null));
    }

    @Override
    public void onAdShown() {
        listener.onAdShown(DortanexAdapter.mapMediationInfo());
    }

    /**
     * Video start and completion are not forwarded for interstitials, unlike in the rewarded
     * wrapper.
     */
    @Override
    public void onVideoCompleted() {

    }

    @Override
    public void onVideoStarted() {

    }
}
