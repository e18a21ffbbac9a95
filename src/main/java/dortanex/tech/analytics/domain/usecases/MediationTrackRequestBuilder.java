/*
 * Builds a tracking request whose body holds only the request id, posted to a path such as
 * "/ssp_mediation/show" or "/ssp_mediation/click". The factory must be a JsonRequestFactory, or
 * the casts throw.
 */
package dortanex.tech.analytics.domain.usecases;

import data.JsonRequestFactory;

import okhttp3.Request;

import org.json.JSONObject;

import repository.RequestFactory;

public final class MediationTrackRequestBuilder {
    final RequestFactory factory;

    public MediationTrackRequestBuilder(RequestFactory factory) {
        this.factory = factory;
    }

    public Request toRequest(String requestID, String path) {
        JSONObject body = this.toJsonObject(requestID);

        return ((JsonRequestFactory)this.factory).buildRequest(path, body);
    }

    public JSONObject toJsonObject(String requestID) {
        return ((JsonRequestFactory)this.factory).buildTrackBody(requestID);
    }
}
