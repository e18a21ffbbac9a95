/*
 * Sends event requests on its own OkHttp client, which allows both compatible TLS and cleartext
 * connections. Its ResponseCallback is built with this uploader and reaches handleResponse through
 * the static onResponse. That step re-reads the JSON body that was sent and saves it through
 * EventStore into the given preferences. The store must be an EventStore, or the cast in
 * handleResponse throws.
 */
package dortanex.tech.analytics.domain.usecases;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;

import data.EventStore;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import repository.StoreHandler;

public final class EventUploader {
    final SharedPreferences preferences;
    final StoreHandler store;
    final Callback responseCallback = new ResponseCallback(this);

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectionSpecs(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
            .build();

    public EventUploader(SharedPreferences preferences, StoreHandler store) {
        this.preferences = preferences;
        this.store = store;
    }

    /**
     * Serialises the body into a buffer and reparses it as UTF-8 JSON. Any IO or JSON error yields
     * null.
     */
    private JSONObject parseBody(RequestBody body) {
        Buffer buffer = new Buffer();

        try {
            body.writeTo(buffer);

            return new JSONObject(buffer.readUtf8());
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Saves the sent request body, not the response content; requests with no body or a non-JSON
     * body are skipped.
     */
    private void handleResponse(Call call) {
        RequestBody body = call.request().body();

        if (body == null) { return; }

        JSONObject payload = this.parseBody(body);

        if (payload == null) { return; }

        ((EventStore) this.store).save(this.preferences, payload);
    }

    public static void onResponse(EventUploader self, Call call) {
        self.handleResponse(call);
    }

    /**
     * Returns at once; the response is handled later on an OkHttp thread.
     */
    public void enqueue(Request request) {
        this.client.newCall(request).enqueue(this.responseCallback);
    }
}
