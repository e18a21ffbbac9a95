package dortanex.tech.analytics.domain.usecases;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * An event that did not reach the server (no connection or a server error) is kept by the
 * uploader for the next start; an event the server answered is done.
 */
final class ResponseCallback implements Callback {
    final EventUploader uploader;

    ResponseCallback(EventUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("dortanex-event-service", "Event not sent, stored: " + e.getMessage());
        // The uploader keeps this call's event for the next start.
        EventUploader.onResponse(uploader, call);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (Response r = response) {
            // A 4xx answer counts as done and is not stored. Only 5xx answers and failed calls go
            // back to the uploader.
            if (r.code() >= 500) {
                Log.w("dortanex-event-service", "Event refused with " + r.code() + ", stored");
                EventUploader.onResponse(uploader, call);
            }
        }
    }
}
