/*
 * Handles the first load of a BannerAd. On success it stores the creative in slot 0, reports it,
 * and builds a DortanexBannerView from the ad's uuid, config and settings before calling
 * onAdLoaded. On failure it passes the last RequestInfo it received to onAdLoadFailed, or null if
 * none came, as happens after network errors.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;

import dortanex.tech.dsp.presentation.views.DortanexBannerView;
import dortanex.tech.dsp.unfiled.ReporterPayload;
import dortanex.tech.dsp.unfiled.RequestInfo;

/**
 * First load of a banner: the creative goes into a new DortanexBannerView.
 */
public final class AdLoadCallback implements CreativeLoader {
    final BannerAd ad;
    final Activity activity;
    private RequestInfo requestInfo;

    public AdLoadCallback(BannerAd ad, Activity activity) {
        this.ad = ad;
        this.activity = activity;
    }

    @Override
    public void onLoadStart(String requestID) {
        ad.onTrackLoadStart(new ReporterPayload(requestID, ""));
    }

    @Override
    public void onLoadSuccess(AdCreative creative) {
        ad.creatives.put(0, creative);
        ad.onTrackAdLoaded(new ReporterPayload(creative.response.getAdId(), creative.response.getNetworkName()));
        DortanexBannerView bannerView = new DortanexBannerView(activity);
        bannerView.setUuid(ad.uuid);
        bannerView.setAdConfig(ad.adConfig);
        bannerView.setBannerSettings(ad.bannerSettings);
        bannerView.setInitialCreative(creative);
        // Assigned before onAdLoaded, so a listener notified by it already finds the view on the
        // ad.
        ad.bannerView = bannerView;
        ad.onAdLoaded();
    }

    @Override
    public void onLoadFailed(String adID, Throwable e) {
        ad.onTrackAdLoadFailed(new ReporterPayload(adID, ""), e);
        ad.onAdLoadFailed(e, requestInfo);
    }

    @Override
    public void onRequestInfo(RequestInfo requestInfo) {
        // CreativeRequestCallback calls this before onLoadFailed on every parsed answer, so the
        // info is in place for the failure report.
        this.requestInfo = requestInfo;
    }
}
