/*
 * Supplies a banner adapter with its unit ID, server parameters, consent flag and debug flag, all
 * read from a BannerWaterfall each time a getter is called. The getters pick the adapter by a
 * substring test on its class name. Adapters that match neither known name get a null unit ID and
 * an empty parameter map. Consent and debug mode are taken straight from the waterfall.
 */
package dortanex.tech.core.mediation;

import java.util.HashMap;

import dortanex.tech.unfiled.AdapterParameters;

public final class BannerAdapterParameters implements AdapterParameters {

    final BannerWaterfall waterfall;
    final String adapterClassName;

    public BannerAdapterParameters(BannerWaterfall waterfall, String adapterClassName) {
        this.waterfall = waterfall;
        this.adapterClassName = adapterClassName;
    }

    @Override
    public String getAdUnitId() {
        // This is a substring match, so a name that only embeds this text still selects this
        // branch.
        if (adapterClassName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
            return (String) waterfall.getMergedParams().get("coreBannerUnitID");
        } else if (adapterClassName.contains("dortanex.tech.adapters.yandex.YandexAdapter")) {
            return (String) waterfall.getMergedParams().get("yandexBannerUnitID");
        }

        // Any other adapter gets null here, not an empty string.
        return null;
    }

    @Override
    public String getThirdPartyAdPlacementId() {
        return null;
    }

    @Override
    public HashMap<String, Object> getServerParameters() {
        HashMap<String, Object> params = new HashMap<>();

        if (adapterClassName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
            // The Dortanex adapter gets the merged params with both banner settings added under
            // the keys it reads.
            params = waterfall.getMergedParams();
            // Settings are looked up twice; both values come from the same waterfall at call time.
            params.put("SHOW_CLOSE_BUTTON", BannerWaterfall.getBannerSettings(waterfall).isShowCloseButton());
            params.put("REFRESH_INTERVAL_SECONDS", BannerWaterfall.getBannerSettings(waterfall).getRefreshIntervalSeconds());

            return params;
        }

        if (adapterClassName.contains("dortanex.tech.adapters.yandex.YandexAdapter")) {
            // Only the width is passed on; if the merged params lack that key, the map still holds
            // it, mapped to null.
            params.put("yandexBannerWidth",  waterfall.getMergedParams().get("yandexBannerWidth"));

            return params;
        }

        // Every other adapter gets a new empty map.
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
