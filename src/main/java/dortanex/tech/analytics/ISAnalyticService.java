/*
 * Sends register, view and click calls for an ad mediated through IronSource. The caller first
 * sets the request id, the mediation info and the placement name. Then registerRequest, trackView
 * or trackClick each validate that state, build a JSON request for a fixed path and send it
 * asynchronously through a new HttpSender. reset clears the request id and the mediation info but
 * keeps the placement name.
 */
package dortanex.tech.analytics;

import android.util.Log;

import java.util.Objects;

import data.JsonRequestFactory;

import okhttp3.Callback;
import okhttp3.Request;

import dortanex.tech.analytics.domain.usecases.HttpSender;
import dortanex.tech.analytics.domain.usecases.MediationTrackRequestBuilder;
import dortanex.tech.analytics.domain.usecases.MediationRequestBuilder;
import dortanex.tech.unfiled.MediationInfo;

public class ISAnalyticService {
    static final String TAG = "dortanex-is-analytic";
    private MediationInfo mediationInfo;
    private String requestID;
    private String placementName;

    /**
     * View and click responses go to this callback, which is built with this service; registration
     * uses the caller's callback instead.
     */
    private final Callback dummyCallback = new DummyCallback(this);

    /**
     * Requires a non-null request id and non-null info whose network name contains "IronSource"
     * case-sensitively. For example, "IronSourceBidding" passes and "ironsource" fails. Each
     * rejection logs its reason.
     */
    private boolean isValidMediationInfo(String requestID, MediationInfo mediationInfo) {
        if (requestID == null) {
            Log.e(TAG, "Mediation info validation failed. requestID == null");

            return false;
        }

        if (mediationInfo == null) {
            Log.e(TAG, "Mediation info validation failed. mediationInfo == null");

            return false;
        }

        if (!mediationInfo.getNetworkName().contains("IronSource")) {
            Log.e(TAG, "Mediation info validation failed. Can not validate mediation info for " + mediationInfo.getNetworkName());

            return false;
        }

        Log.i(TAG, "Mediation info validation success.");
        return true;
    }

    /**
     * After this, every send method fails validation until a new request id and new mediation info
     * are set.
     */
    public void reset() {
        this.setRequestID(null);
        this.setMediationInfo(null);
    }

    public void setMediationInfo(MediationInfo mediationInfo) {
        this.mediationInfo = mediationInfo;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    /**
     * If validation fails, this returns without ever invoking the callback. The placement name is
     * sent as stored and may be null.
     */
    public void registerRequest(Callback callback) {
        // validate mediation info
        if (!this.isValidMediationInfo(this.requestID, this.mediationInfo)) return;

        // build request
        JsonRequestFactory jsonRequestFactory = new JsonRequestFactory();
        Request request = new MediationRequestBuilder(jsonRequestFactory).toRequest(
                this.requestID,
                this.placementName,
                "/ssp_mediation/register",
                Objects.requireNonNull(this.mediationInfo)
        );

        // define where to send
        HttpSender sender = new HttpSender();

        // send
        sender.send(request, callback);
    }

    /**
     * The body carries only the request id; trackClick differs only in its path.
     */
    public void trackView() {
        // validate mediation info
        if (!this.isValidMediationInfo(this.requestID, this.mediationInfo)) return;

        // build request
        JsonRequestFactory jsonRequestFactory = new JsonRequestFactory();
        Request request = new MediationTrackRequestBuilder(jsonRequestFactory).toRequest(
                this.requestID,
                "/ssp_mediation/show"
        );

        // define send address
        HttpSender sender = new HttpSender();

        // send
        sender.send(request, this.dummyCallback);

        // Logged as soon as the request is enqueued, not after the server answers.
        Log.i(TAG, "Tracked the view with request id " + this.requestID);
    }

    public void trackClick() {
        // validate mediation info
        if (!this.isValidMediationInfo(this.requestID, this.mediationInfo)) return;

        // build request
        JsonRequestFactory jsonRequestFactory = new JsonRequestFactory();
        Request request = new MediationTrackRequestBuilder(jsonRequestFactory).toRequest(
                this.requestID,
                "/ssp_mediation/click"
        );

        // define send address
        HttpSender sender = new HttpSender();

        // send
        sender.send(request, this.dummyCallback);

        Log.i(TAG, "Tracked the click with request id " + this.requestID);
    }
}
