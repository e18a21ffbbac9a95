package dortanex.tech.analytics.domain.usecases;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import data.EventStore;
import data.JsonRequestFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends one stored event again; the event leaves the store once the server has taken it.
 */
public final class EventReplayer {
    /**
     * One client for all replays. COMPATIBLE_TLS and CLEARTEXT let it reach plain http servers as
     * well as TLS ones.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectionSpecs(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
            .build();

    final SharedPreferences preferences;
    final String key;
    final EventStore store;

    public EventReplayer(SharedPreferences preferences, String key, EventStore store) {
        this.preferences = preferences;
        this.key = key;
        this.store = store;
    }

    public void replay(JsonRequestFactory factory) {
        JSONObject body = store.load(preferences, key);
        // A missing entry or one that is not a JSON body can never be sent. It is removed so it is
        // not retried on every start.
        if (body == null) {
            store.remove(preferences, key);
            return;
        }
        Request request = factory.buildEventRequest(body);
        // Without a server to send to, the event waits for a later start.
        if (request == null) {
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("dortanex-event-service", "Stored event " + key + " not sent: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    // Only a 2xx answer removes the event. A failed call or any other answer, 4xx
                    // included, leaves it for the next replay.
                    if (r.isSuccessful()) {
                        store.remove(preferences, key);
                    }
                }
            }
        });
    }
}
