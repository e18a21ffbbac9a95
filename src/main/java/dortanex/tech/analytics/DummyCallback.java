package dortanex.tech.analytics;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer of the view and click tracking calls, which is only logged.
 */
final class DummyCallback implements Callback {
    final ISAnalyticService service;

    DummyCallback(ISAnalyticService service) {
        this.service = service;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(ISAnalyticService.TAG, "Tracking request failed: " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Try-with-resources closes the response and releases its connection. The body is never
        // read, only the code is logged.
        try (Response r = response) {
            Log.i(ISAnalyticService.TAG, "Tracking request answered " + r.code());
        }
    }
}
