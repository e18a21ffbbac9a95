package data;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import dortanex.tech.analytics.domain.models.EventRequest;
import dortanex.tech.unfiled.MediationInfo;

import repository.RequestFactory;

/**
 * Builds the JSON bodies and POST requests of the analytics and mediation calls. The server is
 * the one set with setBaseUrl (the PUBLISHER_URL parameter); until one is set no request is built.
 */
public final class JsonRequestFactory implements RequestFactory {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Volatile, so a URL set on one thread is seen when requests are built on another.
     */
    private static volatile String baseUrl;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * Null without a server, with an unparsable server URL or without a body.
     */
    public Request buildRequest(String path, JSONObject body) {
        HttpUrl base = baseUrl == null ? null : HttpUrl.parse(baseUrl);
        if (base == null || body == null) {
            return null;
        }
        HttpUrl url = base.newBuilder().addPathSegments(path.startsWith("/") ? path.substring(1) : path).build();
        return new Request.Builder()
                .url(url)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
    }

    public Request buildEventRequest(JSONObject body) {
        return buildRequest("/analytics/event", body);
    }

    /**
     * Null when a getter throws or a value is rejected. A null field is left out of the body,
     * because JSONObject.put with null removes the key.
     */
    public JSONObject buildEventBody(EventRequest event) {
        try {
            JSONObject body = new JSONObject();
            body.put("requestID", event.requestID);
            body.put("drumRequestID", event.drumRequestID);
            body.put("parentRequestID", event.parentRequestID);
            body.put("eventName", event.eventName);
            body.put("step", event.step);
            body.put("message", event.message);
            body.put("networkName", event.getNetworkName());
            body.put("bundleID", event.bundleID);
            body.put("publisherID", event.publisherID);
            body.put("placementName", event.placementName);
            body.put("cabinetName", event.cabinetName);
            body.put("adFormat", event.adFormat);
            body.put("dateTime", event.getDateTime());
            return body;
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Only JSONException is caught here, so mediationInfo must not be null.
     */
    public JSONObject buildMediationBody(String requestID, String placementName, MediationInfo mediationInfo) {
        try {
            JSONObject body = new JSONObject();
            body.put("requestID", requestID);
            body.put("placementName", placementName);
            body.put("networkName", mediationInfo.getNetworkName());
            body.put("adUnitID", mediationInfo.getAdUnitId());
            body.put("revenue", mediationInfo.getRevenue());
            body.put("revenuePrecision", mediationInfo.getRevenuePrecision());
            body.put("currency", mediationInfo.getCurrency());
            return body;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject buildTrackBody(String requestID) {
        try {
            // put returns the same object, so this chained call returns the body itself.
            return new JSONObject().put("requestID", requestID);
        } catch (JSONException e) {
            return null;
        }
    }
}
