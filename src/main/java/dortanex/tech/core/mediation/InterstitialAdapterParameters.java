/*
 * Supplies an interstitial adapter with its unit ID, third-party placement ID, server parameters,
 * consent flag and debug flag, all read from an InterstitialWaterfall's merged params. Each getter
 * tests, in order, whether the adapter class name contains a known adapter name, and the first
 * match picks the key. Unknown adapters get null IDs and an empty parameter map.
 */
package dortanex.tech.core.mediation;

import java.util.HashMap;

import dortanex.tech.unfiled.AdapterParameters;

public final class InterstitialAdapterParameters implements AdapterParameters {

    final InterstitialWaterfall waterfall;
    final String adapterClassName;

    public InterstitialAdapterParameters(InterstitialWaterfall waterfall, String adapterClassName) {
        this.waterfall = waterfall;
        this.adapterClassName = adapterClassName;
    }

    @Override
    public String getAdUnitId() {
        // Five adapters have an interstitial unit key; for example, a Mintegral name reads
        // mintegralInterstitialUnitID. The cast throws ClassCastException if the stored value is
        // not a String.
        if (adapterClassName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
            return (String) waterfall.getMergedParams().get("coreInterstitialUnitID");
        } else if (adapterClassName.contains("dortanex.tech.adapters.yandex.YandexAdapter")) {
            return (String) waterfall.getMergedParams().get("yandexInterstitialUnitID");
        } else if (adapterClassName.contains("dortanex.tech.adapters.mintegral.MintegralAdapter")) {
            return (String) waterfall.getMergedParams().get("mintegralInterstitialUnitID");
        } else if (adapterClassName.contains("dortanex.tech.adapters.applovin.ApplovinAdapter")) {
            return (String) waterfall.getMergedParams().get("applovinInterstitialUnitID");
        } else if (adapterClassName.contains("dortanex.tech.adapters.appnext.AppnextAdapter")) {
            return (String) waterfall.getMergedParams().get("appnextInterstitialUnitID");
        }

        return null;
    }

    @Override
    public String getThirdPartyAdPlacementId() {
        // Only Mintegral and IronSource use a placement ID. Mintegral thus gets both a unit ID and
        // a placement ID, while IronSource gets no unit ID, only a placement ID.
        if (adapterClassName.contains("dortanex.tech.adapters.mintegral.MintegralAdapter")) {
            return (String) waterfall.getMergedParams().get("mintegralInterstitialPlacementID");
        } else if (adapterClassName.contains("dortanex.tech.adapters.ironsource.IronSourceAdapter")) {
            return (String) waterfall.getMergedParams().get("ironSourceInterstitialPlacementID");
        }

        return null;
    }

    @Override
    public HashMap<String, Object> getServerParameters() {
        HashMap<String, Object> params = new HashMap<>();

        if (adapterClassName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
            // Only this adapter receives server parameters: the merged map, which getMergedParams
            // builds afresh on each call, so changes made by the adapter stay out of the waterfall.
            return waterfall.getMergedParams();
        }

        // Every other adapter receives a new empty map.
        return params;
    }

    @Override
    public boolean hasUserConsent() {
        return waterfall.hasUserConsent();
    }

    @Override
    public boolean isDebugMode() {
        return waterfall.isDebugMode();
    }

}
