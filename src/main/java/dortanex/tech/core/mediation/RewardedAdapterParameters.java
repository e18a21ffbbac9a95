/*
 * Gives a rewarded adapter its settings from the waterfall's merged parameters, picking the keys
 * by the adapter's formatted class name. Names are matched as substrings, so a branch fires for
 * any class name that contains that adapter's full name. A name that matches none gets null IDs
 * and an empty server map. Consent and debug mode come straight from the waterfall.
 */
package dortanex.tech.core.mediation;

import java.util.HashMap;

import dortanex.tech.unfiled.AdapterParameters;

/**
 * Rewarded counterpart of InterstitialAdapterParameters, with the rewarded keys of each network.
 */
public final class RewardedAdapterParameters implements AdapterParameters {

    final RewardedWaterfall waterfall;
    final String adapterClassName;

    public RewardedAdapterParameters(RewardedWaterfall waterfall, String adapterClassName) {
        this.waterfall = waterfall;
        this.adapterClassName = adapterClassName;
    }

    @Override
    public String getAdUnitId() {
        // The checks run in order and the first match wins; for example, a name containing the
        // Yandex adapter's name reads yandexRewardedUnitID. The value is cast to String, so a
        // non-string stored under the key throws ClassCastException.
        if (adapterClassName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
            return (String) waterfall.getMergedParams().get("coreRewardedUnitID");
        } else if (adapterClassName.contains("dortanex.tech.adapters.yandex.YandexAdapter")) {
            return (String) waterfall.getMergedParams().get("yandexRewardedUnitID");
        } else if (adapterClassName.contains("dortanex.tech.adapters.mintegral.MintegralAdapter")) {
            return (String) waterfall.getMergedParams().get("mintegralRewardedUnitID");
        } else if (adapterClassName.contains("dortanex.tech.adapters.appnext.AppnextAdapter")) {
            return (String) waterfall.getMergedParams().get("appnextRewardedUnitID");
        }
        return null;
    }

    @Override
    public String getThirdPartyAdPlacementId() {
        // Only the Mintegral and IronSource adapters have a placement ID; every other adapter gets
        // null.
        if (adapterClassName.contains("dortanex.tech.adapters.mintegral.MintegralAdapter")) {
            return (String) waterfall.getMergedParams().get("mintegralRewardedPlacementID");
        } else if (adapterClassName.contains("dortanex.tech.adapters.ironsource.IronSourceAdapter")) {
            return (String) waterfall.getMergedParams().get("ironSourceRewardedPlacementID");
        }
        return null;
    }

    @Override
    public HashMap<String, Object> getServerParameters() {
        // Only the Dortanex adapter gets the map that getMergedParams returns; every other adapter
        // gets a new empty map on each call.
        if (adapterClassName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
            return waterfall.getMergedParams();
        }
        return new HashMap<>();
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
