/*
 * Converts an EventRequest into an OkHttp request in two steps, first the JSON body and then the
 * request, both through the factory. The factory must be a JsonRequestFactory, or the casts throw
 * ClassCastException.
 */
package dortanex.tech.analytics.domain.usecases;

import data.JsonRequestFactory;

import okhttp3.Request;

import org.json.JSONObject;

import repository.RequestFactory;
import dortanex.tech.analytics.domain.models.EventRequest;

public final class EventRequestBuilder {
    final RequestFactory factory;

    public EventRequestBuilder(RequestFactory factory) {
        this.factory = factory;
    }

    public Request toRequest(EventRequest model) {
        JSONObject body = toJsonObject(model);

        // A null body gives a null request, which EventsService treats as a discarded event.
        if (body == null) { return null; }

        return ((JsonRequestFactory) this.factory).buildEventRequest(body);
    }

    public JSONObject toJsonObject(EventRequest model) {
        return ((JsonRequestFactory) this.factory).buildEventBody(model);
    }
}
