/*
 * Turns an AdConfig plus per-request state into an OkHttp POST of a JSON body to the path dsp/ad
 * under the config's publisher URL. The setters must run before toHttpRequest, which reads the
 * fields at call time. consent defaults to false. org.json drops a key whose value is null, so an
 * unset bundleId, like any null config string, leaves its key out of the body.
 */
package dortanex.tech.dsp.unfiled;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One ad request to the DSP at the config's publisher URL. A follow-up request carries the
 * requestData and payload of the response it follows.
 */
public class AdRequest {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final AdConfig config;
    private final int adType;
    private final String requestData;
    private String payload;
    private boolean hasConsent;
    private String bundleId;

    public AdRequest(AdConfig config, int adType, String requestData) {
        this.config = config;
        this.adType = adType;
        this.requestData = requestData;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setHasConsent(boolean hasConsent) {
        this.hasConsent = hasConsent;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    /**
     * Maps adType to the format field: 2 is banner, 3 is rewarded, and every other value, unknown
     * ones included, is interstitial.
     */
    private String getFormat() {
        switch (adType) {
            case 2:
                return "banner";
            case 3:
                return "rewarded";
            default:
                return "interstitial";
        }
    }

    /**
     * Null when the publisher URL is not a URL.
     */
    public Request toHttpRequest() throws JSONException {
        // HttpUrl.parse also returns null for schemes other than http and https, so such a URL
        // yields no request, just as a null one does.
        HttpUrl base = config.publisherUrl == null ? null : HttpUrl.parse(config.publisherUrl);
        if (base == null) {
            return null;
        }
        JSONObject body = new JSONObject()
                .put("publisherID", config.publisherId)
                .put("unitID", config.adUnitId)
                .put("cabinet", config.cabinetName)
                .put("platform", config.platform)
                .put("debug", config.debug)
                .put("locale", config.locale)
                .put("format", getFormat())
                .put("consent", hasConsent)
                .put("bundleID", bundleId);
        // Both are only set for a follow-up request, which is why each is added only when
        // non-null.
        if (requestData != null) {
            body.put("requestData", requestData);
        }
        if (payload != null) {
            body.put("payload", payload);
        }
        // addPathSegments appends after the existing path, so a base path /api becomes
        // /api/dsp/ad.
        return new Request.Builder()
                .url(base.newBuilder().addPathSegments("dsp/ad").build())
                .post(RequestBody.create(body.toString(), JSON))
                .build();
    }
}
