/*
 * Runs interstitial ads on top of the shared mediation controller. It loads and shows through an
 * adapter, passing itself as the adapter's listener, and on load also as its analytic tracker. A
 * new parameter object is built for every load and every show. Lifecycle events are logged, handed
 * to the base class, then forwarded to the publisher's listener, cast to InterstitialListener,
 * when one is set.
 */
package dortanex.tech.core.mediation;

import android.app.Activity;
import android.util.Log;

import dortanex.tech.core.InterstitialListener;
import dortanex.tech.unfiled.AdException;
import dortanex.tech.unfiled.AdapterParameters;
import dortanex.tech.unfiled.InterstitialAdapterListener;
import dortanex.tech.unfiled.MediationAdapter;
import dortanex.tech.unfiled.MediationInfo;
import dortanex.tech.unfiled.utils.SdkUtils;

public final class InterstitialWaterfall extends AbstractMediationController implements InterstitialAdapterListener {

    public InterstitialWaterfall(String uuid) {
        super(uuid);
    }

    @Override
    public void loadWithAdapter(Activity activity, MediationAdapter adapter) {
        // Only the load path registers this waterfall as tracker; show does not set it again.
        adapter.setAnalyticTracker(this);
        adapter.loadInterstitial(activity, createAdapterParameters(adapter), this);
    }

    @Override
    public void showWithAdapter(Activity activity, MediationAdapter adapter) {
        // The same adapter is expected to have loaded already; show only passes fresh parameters
        // and this listener.
        adapter.showInterstitial(activity, createAdapterParameters(adapter), this);
    }

    @Override
    public void destroyAdapter(MediationAdapter adapter) {
        adapter.destroyInterstitial();
    }

    @Override
    public AdapterParameters createAdapterParameters(MediationAdapter adapter) {
        // Only the formatted class name is kept; InterstitialAdapterParameters matches it by
        // substring.
        String name = SdkUtils.getFormattedClassName(adapter.getClass());
        return new InterstitialAdapterParameters(this, name);
    }

    @Override
    public void markLoaded() {
        Log.i(getLogTag(), buildLogMessage("onInterstitialLoaded", "onWaterfallLoaded"));
        // Base state is updated before the listener hears of the load.
        super.markLoaded();
        // With no listener set, the event is only logged.
        if (listener != null) {
            ((InterstitialListener) listener).onInterstitialLoaded(createAdPayload());
        }
    }

    @Override
    public void resetOnError(AdException exception) {
        // Tags the exception with its source before logging, so both the log and the listener
        // receive the tagged exception.
        exception.setCaused("InterstitialWaterfall");
        Log.i(getLogTag(), buildLogMessage("onInterstitialLoadFail", "onWaterfallLoadFailed").concat(exception.toJSONString()));
        super.resetOnError(exception);
        if (listener != null) {
            ((InterstitialListener) listener).onInterstitialLoadFail(createAdPayload(), exception);
        }
    }

    @Override
    public void onAdShowFailed(AdException exception) {
        exception.setCaused("InterstitialWaterfall");
        Log.i(getLogTag(), buildLogMessage("onInterstitialShowFailed", "onAdShowFailed").concat(exception.toJSONString()));
        super.onAdShowFailed(exception);
        if (listener != null) {
            ((InterstitialListener) listener).onInterstitialShowFailed(createAdPayload(), exception);
        }
    }

    @Override
    public void onAdShown(MediationInfo info) {
        // Unlike the other events, base handling runs here before the log line.
        super.onAdShown(info);
        Log.i(getLogTag(), buildLogMessage("onInterstitialShown", "onAdShown"));
        if (listener != null) {
            ((InterstitialListener) listener).onInterstitialShown(createAdPayload());
        }
    }

    @Override
    public String getAdFormat() {
        return "interstitial";
    }

    @Override
    public String getLogTag() {
        return "dortanex-waterfall-interstitial";
    }

    @Override
    public void onAdClosed() {
        Log.i(getLogTag(), buildLogMessage("onInterstitialAdClosed", "onAdClosed"));
        super.onAdClosed();
        if (listener != null) {
            ((InterstitialListener) listener).onInterstitialClosed(createAdPayload());
        }
    }
}
