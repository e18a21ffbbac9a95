/*
 * Builds a mediation request, first a body from the request id, the placement and the mediation
 * info, then a request to the given path, both through the factory, which must be a
 * JsonRequestFactory.
 */
package dortanex.tech.analytics.domain.usecases;

import data.JsonRequestFactory;

import okhttp3.Request;

import org.json.JSONObject;

import repository.RequestFactory;
import dortanex.tech.unfiled.MediationInfo;

public final class MediationRequestBuilder {
    final RequestFactory factory;

    public MediationRequestBuilder(RequestFactory factory) {
        this.factory = factory;
    }

    /**
     * The path is relative, such as "/ssp_mediation/register"; the factory resolves it into a full
     * request.
     */
    public Request toRequest(String requestID, String placementName, String path, MediationInfo mediationInfo) {
        JSONObject jsonObject = this.toJsonObject(requestID, placementName, mediationInfo);

        return ((JsonRequestFactory)this.factory).buildRequest(path, jsonObject);
    }

    public JSONObject toJsonObject(String requestID, String placementName, MediationInfo mediationInfo) {
        return ((JsonRequestFactory) this.factory).buildMediationBody(requestID, placementName, mediationInfo);
    }
}
