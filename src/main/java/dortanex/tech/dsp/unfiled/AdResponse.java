/*
 * Read-only view over the DSP's JSON for one creative. Each getter looks its key up on every call,
 * so nothing is parsed up front and a missing key falls back to a default. Strings read through
 * string() come back null when the key is absent or holds JSON null. networkName and type fall
 * back to "" and "banner" instead.
 */
package dortanex.tech.dsp.unfiled;

import org.json.JSONObject;

/**
 * A creative as the DSP describes it: the HTML markup, its tracking URLs, the data of follow-up
 * requests and how it is displayed. Durations are in milliseconds, button sizes in dp.
 */
public class AdResponse {
    private final JSONObject json;

    public AdResponse(JSONObject json) {
        this.json = json;
    }

    private String string(String key) {
        // optString alone would turn a JSON null into the text "null". Checking isNull first makes
        // both a missing key and an explicit null give null.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getAdId() {
        return string("adId");
    }

    public String getNetworkName() {
        return json.optString("networkName", "");
    }

    /**
     * How many creatives follow this one ("drum").
     */
    public int getTotalCount() {
        return json.optInt("totalCount", 0);
    }

    public String getMarkup() {
        return string("markup");
    }

    public String getType() {
        return json.optString("type", "banner");
    }

    public String getViewTrackingUrl() {
        return string("viewTrackingUrl");
    }

    public String getClickUrl() {
        return string("clickUrl");
    }

    public String getRequestData() {
        return string("requestData");
    }

    public String getPayload() {
        return string("payload");
    }

    public long getDuration() {
        return json.optLong("duration", 0);
    }

    public long getCreativeDuration() {
        // Both this fallback and defaultDuration's go through duration. {"duration":5000} gives
        // 5000 for all three getters, and with no duration key all three are 0.
        return json.optLong("creativeDuration", getDuration());
    }

    public long getDefaultDuration() {
        return json.optLong("defaultDuration", getDuration());
    }

    public int getCloseButtonSize() {
        return json.optInt("closeButtonSize", 24);
    }

    public int getNextButtonSize() {
        return json.optInt("nextButtonSize", 24);
    }

    public boolean hasVolumeSetting() {
        return json.has("volume");
    }

    public float getVolumeSetting() {
        // The fallback of 1 applies only when the key is missing. hasVolumeSetting tells an absent
        // volume from an explicit 1, which this getter alone cannot.
        return (float) json.optDouble("volume", 1);
    }

    public int getWidth() {
        return json.optInt("width", 0);
    }

    public int getHeight() {
        return json.optInt("height", 0);
    }

    public boolean hasSkipButton() {
        return json.optBoolean("skipButton", false);
    }

    public long getSkipDelay() {
        return json.optLong("skipDelay", 0);
    }
}
