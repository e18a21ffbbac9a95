/*
 * Handles the outcome of one refresh request for a BannerAd. Load start, success and failure go to
 * the ad's analytics, tagged with the primary response's network name. A successful creative goes
 * to the banner view as its next creative, if a view exists. A failure is only reported and leaves
 * the view and the ad's state unchanged.
 */
package dortanex.tech.dsp.presentation.ads;

import dortanex.tech.dsp.unfiled.AdResponse;
import dortanex.tech.dsp.unfiled.ReporterPayload;
import dortanex.tech.dsp.unfiled.RequestInfo;

/**
 * Refresh of a banner: the next creative replaces the shown one; a failed refresh keeps it.
 */
public final class AdFetchCallback implements CreativeLoader {
    final BannerAd ad;
    final AdResponse primary;
    final String requestId;

    public AdFetchCallback(BannerAd ad, AdResponse primary, String requestId) {
        this.ad = ad;
        this.primary = primary;
        this.requestId = requestId;
    }

    @Override
    public void onLoadStart(String requestID) {
        ad.onTrackLoadStart(new ReporterPayload(primary.getAdId(), primary.getNetworkName()));
    }

    @Override
    public void onLoadSuccess(AdCreative creative) {
        String adId = creative.response.getAdId();
        // Falls back to this request's id when the new response has no adId.
        ad.onTrackAdLoaded(new ReporterPayload(adId == null ? requestId : adId, primary.getNetworkName()));
        if (ad.bannerView != null) {
            ad.bannerView.setNextCreative(creative);
        }
    }

    @Override
    public void onLoadFailed(String adID, Throwable e) {
        ad.onTrackAdLoadFailed(new ReporterPayload(adID, primary.getNetworkName()), e);
    }

    @Override
    public void onRequestInfo(RequestInfo requestInfo) {
    }
}
