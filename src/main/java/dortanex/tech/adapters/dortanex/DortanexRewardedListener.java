/*
 * Forwards rewarded SDK callbacks to the mediation RewardedAdapterListener. Click, load and shown
 * events gain the fixed MediationInfo, and failures become AdException through
 * DortanexAdapter.mapError. Reward and video events pass through unchanged.
 */
package dortanex.tech.adapters.dortanex;

import dortanex.tech.dsp.unfiled.DspRewardedAdListener;
import dortanex.tech.dsp.unfiled.RequestInfo;
import dortanex.tech.unfiled.RewardedAdapterListener;

class DortanexRewardedListener implements DspRewardedAdListener {
    private final RewardedAdapterListener listener;

    DortanexRewardedListener(RewardedAdapterListener listener) {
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
        listener.onAdLoadFailed(DortanexAdapter.mapError(throwable, requestInfo));
    }

    @Override
    public void onAdLoaded() {
        listener.onAdLoaded(DortanexAdapter.mapMediationInfo());
    }

    @Override
    public void onAdShowFailed(Throwable throwable) {
        // No RequestInfo exists for show failures, so the error's extra info map is empty.
        listener.onAdShowFailed(DortanexAdapter.mapError(throwable, null));
    }

    @Override
    public void onAdShown() {
        listener.onAdShown(DortanexAdapter.mapMediationInfo());
    }

    /**
     * Reward, video start and video completion carry no data and are forwarded as they arrive, in
     * whatever order the SDK calls them.
     */
    @Override
    public void onUserRewarded() {
        listener.onUserRewarded();
    }

    @Override
    public void onVideoCompleted() {
        listener.onVideoCompleted();
    }

    @Override
    public void onVideoStarted() {
        listener.onVideoStarted();
    }
}
