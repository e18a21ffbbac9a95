/*
 * Keeps an ad's loaded creatives in a map keyed by slot index and starts loading them. Each fetch
 * tells its loader that the load has started, transforms the request, and sends it with a callback
 * bound to that loader and request id.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import dortanex.tech.dsp.unfiled.AdConfig;
import dortanex.tech.dsp.unfiled.AdRequest;

public abstract class CreativeAdBase extends MultiCreativeAd {

    /**
     * Maps slot index to creative. A failed slot is stored with a null value, which still counts
     * toward the map size.
     */
    protected final HashMap<Integer, AdCreative> creatives = new HashMap<>();

    public CreativeAdBase(AdConfig config, Activity activity) {
        super(config, activity);
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        creatives.clear();
    }

    public ArrayList<AdCreative> creteValidCreatives() {
        ArrayList<AdCreative> availableCreatives = new ArrayList<>();
        for (AdCreative c : creatives.values()) {
            // Skips null entries left by failed slots and any creative that has no web view.
            if (c != null && c.getWebView() != null) {
                availableCreatives.add(c);
            }
        }
        return availableCreatives;
    }

    @Override
    public void fetchAd(Activity activity) {
        AdRequest rootRequest = createAdRequest(activity, null);
        fetchAd(activity,
                rootRequest,
                getRandomRequestID(),
                new RootCreativeLoader(this, activity));
    }

    public void fetchAd(Activity activity, AdRequest request, String requestId, CreativeLoader creativeLoader) {
        creativeLoader.onLoadStart(requestId);
        // The loader is notified before the request is transformed and sent.
        AdRequest transformed = createRequest(activity, request);
        fetchAd(transformed, new CreativeRequestCallback(this, creativeLoader, requestId, activity));
    }

}
