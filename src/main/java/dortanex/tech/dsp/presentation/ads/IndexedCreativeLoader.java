/*
 * Handles load results for one secondary creative slot, recording each outcome in the owning ad's
 * creative map under its index and reporting it to the tracker. A slot counts as finished on
 * either success or failure. The ad is announced loaded once the map holds more entries than the
 * response's total count.
 */
package dortanex.tech.dsp.presentation.ads;

import android.util.Log;

import dortanex.tech.dsp.unfiled.ReporterPayload;
import dortanex.tech.dsp.unfiled.RequestInfo;

public final class IndexedCreativeLoader implements CreativeLoader {

    final RootCreativeLoader owner;
    final AdCreative creative;
    final int index;
    final String fallbackId;

    public IndexedCreativeLoader(RootCreativeLoader owner, AdCreative creative, int index, String fallbackId) {
        this.owner = owner;
        this.creative = creative;
        this.index = index;
        this.fallbackId = fallbackId;
    }

    @Override
    public void onLoadStart(String requestID) {
        owner.ad.onTrackLoadStart(new ReporterPayload(creative.response.getAdId(), creative.response.getNetworkName()));
    }

    @Override
    public void onLoadSuccess(AdCreative creative) {
        owner.ad.creatives.put(index, creative);
        // The loaded creative's ad id is used when present, else fallbackId. The network name
        // comes from the creative this loader was built for.
        owner.ad.onTrackAdLoaded(new ReporterPayload(creative.response.getAdId() == null ? fallbackId : creative.response.getAdId(), this.creative.response.getNetworkName()));
        Log.i("dortanex-dsp", "Drum | Loaded success " + (index + 1)
                + "/" + (this.creative.response.getTotalCount() + 1) + " (SECONDARY)");
        // Every slot has reported back, so the ad counts as loaded
        if (owner.ad.creatives.size() > this.creative.response.getTotalCount()) {
            owner.ad.onAdLoaded();
        }
    }

    @Override
    public void onLoadFailed(String adID, Throwable e) {
        // A null value still adds a key, so failures count toward completion. With a total count
        // of 2, three distinct slots each reporting once bring the size to 3, which exceeds 2.
        owner.ad.creatives.put(index, null);
        owner.ad.onTrackAdLoadFailed(new ReporterPayload(adID, this.creative.response.getNetworkName()), e);
        Log.i("dortanex-dsp", "Drum | Loaded failed at index " + (index + 1)
                + ". " + index + "/" + (this.creative.response.getTotalCount() + 1) + " (SECONDARY)");
        if (owner.ad.creatives.size() > this.creative.response.getTotalCount()) {
            owner.ad.onAdLoaded();
        }
    }

    @Override
    public void onRequestInfo(RequestInfo requestInfo) {

    }
}
