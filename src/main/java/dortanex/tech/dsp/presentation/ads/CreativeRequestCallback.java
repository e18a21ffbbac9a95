/*
 * OkHttp callback for one DSP request. It turns network errors, unreadable bodies, non-2xx codes
 * and JSON "error" fields into onLoadFailed, and a good answer into an AdResponse. Each outcome
 * reaches the CreativeLoader through the ad's runOnUi. For any body that parsed, onRequestInfo is
 * delivered before the success or failure call. Network and parse failures skip onRequestInfo and
 * report this request's id.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import dortanex.tech.dsp.unfiled.AdResponse;
import dortanex.tech.dsp.unfiled.RequestInfo;

/**
 * Reads the DSP answer. A JSON object with an "error" text, or any non-2xx answer, is a failure;
 * otherwise the object describes the creative. The loader hears of it on the UI thread, where
 * the creative's WebView is built.
 */
public final class CreativeRequestCallback implements Callback {
    final MultiCreativeAd ad;
    final CreativeLoader loader;
    final String requestId;
    final Activity activity;

    public CreativeRequestCallback(MultiCreativeAd ad, CreativeLoader loader, String requestId, Activity activity) {
        this.ad = ad;
        this.loader = loader;
        this.requestId = requestId;
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // SocketTimeoutException extends InterruptedIOException, so timeouts get a fixed message
        // in place of the exception's own text.
        if (e instanceof InterruptedIOException) {
            onError(new Exception("Error receiving a response. The request timed out.", e));
        } else {
            onError(new Exception("Error receiving a response. " + e.getMessage(), e));
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        JSONObject json;
        // try-with-resources closes the body even when reading or parsing throws.
        try (ResponseBody body = response.body()) {
            String text = body == null ? "" : body.string();
            // A blank body parses as {}, so a non-2xx answer without a body still reaches the HTTP
            // code message below.
            json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (IOException | JSONException e) {
            onError(new Exception("Error receiving a response. " + e.getMessage(), e));
            return;
        }
        RequestInfo requestInfo = new RequestInfo(json);
        String error = json.optString("error", "");
        if (!response.isSuccessful() || !error.isEmpty()) {
            String message = error.isEmpty() ? "Error receiving a response. HTTP " + response.code() : error;
            // Uses the answer's adId when present, otherwise this request's id.
            String adId = json.optString("adId", requestId);
            ad.runOnUi(() -> {
                loader.onRequestInfo(requestInfo);
                loader.onLoadFailed(adId, new Exception(message));
            });
            return;
        }
        AdResponse adResponse = new AdResponse(json);
        ad.runOnUi(() -> {
            loader.onRequestInfo(requestInfo);
            // The activity passed in wins. Otherwise the ad's weakly held activity is used, which
            // may already be collected.
            Activity context = activity != null ? activity : ad.activity.get();
            if (context == null) {
                loader.onLoadFailed(adResponse.getAdId(), new Exception("The activity is gone"));
                return;
            }
            loader.onLoadSuccess(new AdCreative(context, adResponse));
        });
    }

    void onError(Throwable error) {
        ad.runOnUi(() -> loader.onLoadFailed(requestId, error));
    }
}
