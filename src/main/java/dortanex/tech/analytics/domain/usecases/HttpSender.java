/*
 * Sends a request asynchronously on a per-instance client limited to COMPATIBLE_TLS, so OkHttp
 * refuses cleartext http URLs; the callback receives the outcome on an OkHttp thread.
 */
package dortanex.tech.analytics.domain.usecases;

import java.util.Collections;

import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class HttpSender {
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectionSpecs(Collections.singletonList(ConnectionSpec.COMPATIBLE_TLS))
            .build();

    public void send(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }
}
