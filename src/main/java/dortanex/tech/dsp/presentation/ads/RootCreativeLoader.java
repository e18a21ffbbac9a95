package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;
import android.util.Log;

import dortanex.tech.dsp.unfiled.AdRequest;
import dortanex.tech.dsp.unfiled.ReporterPayload;
import dortanex.tech.dsp.unfiled.RequestInfo;

/**
 * Loads the primary creative and then the creatives that follow it (its "drum"), one request
 * each with the primary's requestData and payload. The ad counts as loaded once every slot has
 * answered; a failed primary fails the load.
 */
public final class RootCreativeLoader implements CreativeLoader {
    final CreativeAdBase ad;
    final Activity activity;
    private RequestInfo requestInfo;

    public RootCreativeLoader(CreativeAdBase ad, Activity activity) {
        this.ad = ad;
        this.activity = activity;
    }

    @Override
    public void onLoadStart(String requestID) {
        ad.onTrackLoadStart(new ReporterPayload(requestID, ""));
    }

    @Override
    public void onLoadSuccess(AdCreative primary) {
        ad.creatives.put(0, primary);
        ad.onTrackAdLoaded(new ReporterPayload(primary.response.getAdId(), primary.response.getNetworkName()));
        // totalCount counts the creatives after the primary: with 3, slots 1 to 3 are requested
        // and the log shows 1/4.
        int total = primary.response.getTotalCount();
        Log.i("dortanex-dsp", "Drum | Loaded success 1/" + (total + 1) + " (PRIMARY)");
        // Zero or negative means the primary alone makes the ad loaded.
        if (total <= 0) {
            ad.onAdLoaded();
            return;
        }
        for (int index = 1; index <= total; index++) {
            // Each follow-up carries the primary's requestData and payload, and its own fresh
            // request id.
            AdRequest request = ad.createAdRequest(activity, primary.response.getRequestData());
            request.setPayload(primary.response.getPayload());
            String requestId = ad.getRandomRequestID();
            // All requests are enqueued together, so answers may arrive in any order.
            ad.fetchAd(activity, request, requestId, new IndexedCreativeLoader(this, primary, index, requestId));
        }
    }

    @Override
    public void onLoadFailed(String adID, Throwable e) {
        // Only a failed primary fails the load from here.
        ad.onTrackAdLoadFailed(new ReporterPayload(adID, ""), e);
        ad.onAdLoadFailed(e, requestInfo);
    }

    @Override
    public void onRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }
}
