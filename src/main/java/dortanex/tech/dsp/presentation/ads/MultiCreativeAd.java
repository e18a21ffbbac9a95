/*
 * Holds what every DSP ad shares: one static OkHttpClient for ad requests and tracking hits, a
 * volatile AdState and listener, an optional analytics reporter, and the consent flag copied into
 * requests. loadAd sets LOADING and defers to the subclass's fetchAd. Loaders later call
 * onAdLoaded or onAdLoadFailed, which set the state and post to the listener. canShowAd is true
 * only in LOADED, so after SHOWN or a failed load a show is refused until a reload.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import dortanex.tech.dsp.unfiled.AdConfig;
import dortanex.tech.dsp.unfiled.AdRequest;
import dortanex.tech.dsp.unfiled.AdState;
import dortanex.tech.dsp.unfiled.AnalyticReporter;
import dortanex.tech.dsp.unfiled.DspAdListener;
import dortanex.tech.dsp.unfiled.DspInterstitialListener;
import dortanex.tech.dsp.unfiled.ReporterPayload;
import dortanex.tech.dsp.unfiled.RequestInfo;

/**
 * Base of the DSP ads: state, listener, analytics, the HTTP calls to the DSP and the tracking
 * URLs. Listener callbacks run on the UI thread. Subclasses register on the default EventBus;
 * destroyAd unregisters them.
 */
public abstract class MultiCreativeAd {
    /**
     * Shared by every ad instance, so all calls reuse one OkHttp connection and thread pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Tracking answers are ignored. Closing the response frees its connection, and failures are
     * dropped without notice.
     */
    private static final Callback trackingCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) {
            response.close();
        }
    };

    /**
     * Random per instance; AdLoadCallback hands it to the banner view.
     */
    protected final String uuid = UUID.randomUUID().toString();
    protected final AdConfig adConfig;
    /**
     * The layout the ad is shown with.
     */
    protected final int view;
    /**
     * Held weakly so the ad does not keep a finished activity alive; get() may return null.
     */
    protected final WeakReference<Activity> activity;
    protected volatile DspAdListener listener;
    private AnalyticReporter analyticReporter;
    private boolean hasConsent;
    private volatile AdState state = AdState.NOT_LOADED;

    public MultiCreativeAd(AdConfig adConfig, Activity activity) {
        this.adConfig = adConfig;
        this.activity = new WeakReference<>(activity);
        // Called from the constructor, so a subclass's getLayoutId runs before that subclass's own
        // fields are set and must not read them.
        this.view = getLayoutId();
    }

    public void loadAd(Activity activity) {
        setState(AdState.LOADING);
        fetchAd(activity);
    }

    public abstract void fetchAd(Activity activity);

    public abstract void showAd(Activity activity);

    public abstract int getAdType();

    public abstract int getLayoutId();

    public void fetchAd(AdRequest request, CreativeRequestCallback callback) {
        Request httpRequest;
        try {
            // A JSONException while building the request is treated like a null request. Both
            // report an invalid publisher url through onError, which delivers onLoadFailed on the
            // UI thread.
            httpRequest = request.toHttpRequest();
        } catch (JSONException e) {
            httpRequest = null;
        }
        if (httpRequest == null) {
            callback.onError(new Exception("Invalid publisher url: " + adConfig.publisherUrl));
            return;
        }
        // enqueue runs the call on OkHttp's dispatcher threads; the callback moves to the UI
        // thread itself.
        client.newCall(httpRequest).enqueue(callback);
    }

    public AdRequest createAdRequest(Activity activity, String requestData) {
        return new AdRequest(adConfig, getAdType(), requestData);
    }

    public AdRequest createRequest(Activity activity, AdRequest request) {
        // Consent is read when the request is built, so setHasConsent must be called before
        // fetching for it to apply.
        request.setHasConsent(hasConsent);
        if (activity != null) {
            request.setBundleId(activity.getPackageName());
        }
        return request;
    }

    /**
     * 24 lowercase hex characters.
     */
    public String getRandomRequestID() {
        // 12 bytes, each formatted as two hex digits. A negative byte such as -1 is formatted as
        // unsigned, giving "ff", so the result is always 24 characters.
        byte[] bytes = new byte[12];
        new SecureRandom().nextBytes(bytes);
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    public boolean canShowAd() {
        return state == AdState.LOADED;
    }

    private void hit(String url) {
        // A null or unparsable URL is skipped without error.
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed != null) {
            client.newCall(new Request.Builder().url(parsed).build()).enqueue(trackingCallback);
        }
    }

    public void trackClick(String url) {
        hit(url);
    }

    public void trackView(String url) {
        hit(url);
    }

    public void setState(AdState state) {
        this.state = state;
    }

    public void setListener(DspAdListener listener) {
        this.listener = listener;
    }

    public void setAnalyticReporter(AnalyticReporter analyticReporter) {
        this.analyticReporter = analyticReporter;
    }

    public void setHasConsent(boolean hasConsent) {
        this.hasConsent = hasConsent;
    }

    public void destroyAd() {
        // Checked first, so destroyAd also works for an ad that never registered or is destroyed
        // twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        listener = null;
        setState(AdState.NOT_LOADED);
    }

    void runOnUi(Runnable task) {
        // runOnUiThread runs the task at once when already on the UI thread, and posts it
        // otherwise.
        Activity owner = activity.get();
        if (owner != null) {
            owner.runOnUiThread(task);
        } else {
            // Once the activity is gone, the task is still posted to the main looper, so listener
            // calls are not lost.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    private void notifyListener(java.util.function.Consumer<DspAdListener> call) {
        // The listener is read once. A destroyAd after this point still lets the posted call reach
        // the listener captured here.
        DspAdListener current = listener;
        if (current != null) {
            runOnUi(() -> call.accept(current));
        }
    }

    public void onAdLoaded() {
        setState(AdState.LOADED);
        notifyListener(DspAdListener::onAdLoaded);
    }

    public void onAdLoadFailed(Throwable throwable, RequestInfo requestInfo) {
        setState(AdState.NOT_LOADED);
        notifyListener(l -> l.onAdLoadFailed(throwable, requestInfo));
    }

    public void onAdShown() {
        setState(AdState.SHOWN);
        notifyListener(DspAdListener::onAdShown);
    }

    public void onAdShowFailed(Throwable throwable) {
        // Unlike the other events, a failed show leaves the state as it is.
        notifyListener(l -> l.onAdShowFailed(throwable));
    }

    public void onAdClosed() {
        setState(AdState.NOT_LOADED);
        notifyListener(DspAdListener::onAdClosed);
    }

    public void onAdClicked() {
        notifyListener(DspAdListener::onAdClicked);
    }

    public void onVideoStarted() {
        // Video events reach only listeners that implement DspInterstitialListener; others are
        // skipped.
        notifyListener(l -> {
            if (l instanceof DspInterstitialListener) {
                ((DspInterstitialListener) l).onVideoStarted();
            }
        });
    }

    public void onVideoCompleted() {
        notifyListener(l -> {
            if (l instanceof DspInterstitialListener) {
                ((DspInterstitialListener) l).onVideoCompleted();
            }
        });
    }

    void onTrackAdClicked(ReporterPayload payload) {
        // Each analytics method does nothing while no reporter has been set.
        if (analyticReporter != null) {
            analyticReporter.onTrackAdClicked(payload);
        }
    }

    void onTrackAdShown(ReporterPayload payload) {
        if (analyticReporter != null) {
            analyticReporter.onTrackAdShown(payload);
        }
    }

    void onTrackAdShowFailed(ReporterPayload payload, Throwable throwable) {
        if (analyticReporter != null) {
            analyticReporter.onTrackAdShowFailed(payload, throwable);
        }
    }

    void onTrackLoadStart(ReporterPayload payload) {
        if (analyticReporter != null) {
            analyticReporter.onTrackLoadStart(payload);
        }
    }

    void onTrackAdLoaded(ReporterPayload payload) {
        if (analyticReporter != null) {
            analyticReporter.onTrackAdLoaded(payload);
        }
    }

    void onTrackAdLoadFailed(ReporterPayload payload, Throwable throwable) {
        if (analyticReporter != null) {
            analyticReporter.onTrackAdLoadFailed(payload, throwable);
        }
    }
}
