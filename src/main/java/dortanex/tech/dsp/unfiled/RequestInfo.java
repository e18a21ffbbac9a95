/*
 * Wraps the JSON of a DSP answer and reads each id by key on every call. Every getter goes through
 * get. Besides the two request ids, the getters read ids of other networks under fixed keys.
 */
package dortanex.tech.dsp.unfiled;

import org.json.JSONObject;

/**
 * The request ids of a DSP answer and, on a no-fill, the ids of the networks to try next.
 */
public class RequestInfo {
    private final JSONObject json;

    public RequestInfo(JSONObject json) {
        this.json = json;
    }

    private String get(String key) {
        // isNull covers both an absent key and JSONObject.NULL, which optString would turn into
        // "null". Other values are coerced, so {"requestID": 42} yields "42".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getRequestID() { return get("requestID"); }

    public String getDrumRequestID() { return get("drumRequestID"); }

    public String getIronSourceAppID() { return get("ironSourceAppID"); }

    public String getIronSourceInterstitialPlacementID() { return get("ironSourceInterstitialPlacementID"); }

    public String getIronSourceRewardedPlacementID() { return get("ironSourceRewardedPlacementID"); }

    public String getYandexInterstitialUnitID() { return get("yandexInterstitialUnitID"); }

    public String getYandexRewardedUnitID() { return get("yandexRewardedUnitID"); }

    public String getMintegralAppID() { return get("mintegralAppID"); }

    public String getMintegralApiKey() { return get("mintegralApiKey"); }

    public String getMintegralInterstitialPlacementID() { return get("mintegralInterstitialPlacementID"); }

    public String getMintegralInterstitialUnitID() { return get("mintegralInterstitialUnitID"); }

    public String getMintegralRewardedPlacementID() { return get("mintegralRewardedPlacementID"); }

    public String getMintegralRewardedUnitID() { return get("mintegralRewardedUnitID"); }

    public String getAppnextInterstitialUnitID() { return get("appnextInterstitialUnitID"); }

    public String getAppnextRewardedUnitID() { return get("appnextRewardedUnitID"); }
}
