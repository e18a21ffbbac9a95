/*
 * OkHttp callback for the mediation register request that turns its outcome into a controller
 * call. A successful (2xx) response calls markLoaded. A non-2xx response or a transport failure
 * calls onAdLoadFailed with error code 1 and a message giving the HTTP code or the IOException
 * text.
 */
package dortanex.tech.core.mediation;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import dortanex.tech.unfiled.AdException;

/**
 * Answer of the mediation register request: a registered request marks the controller loaded,
 * anything else fails the waterfall step.
 */
public final class MediationRegisterCallback implements Callback {
    final AbstractMediationController controller;

    public MediationRegisterCallback(AbstractMediationController controller) {
        this.controller = controller;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        controller.onAdLoadFailed(new AdException(1, "Mediation register failed. " + e.getMessage()));
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Try-with-resources closes the response on both branches, since OkHttp requires every
        // response it delivers to be closed.
        try (Response r = response) {
            if (r.isSuccessful()) {
                controller.markLoaded();
            } else {
                controller.onAdLoadFailed(new AdException(1, "Mediation register failed. HTTP " + r.code()));
            }
        }
    }
}
