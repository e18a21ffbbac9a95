/*
 * Runs the rewarded format of a mediation controller. For both load and show it gives each adapter
 * this object as its rewarded listener, with new RewardedAdapterParameters each time. The
 * lifecycle overrides run the shared controller logic, log, and send a payload to the
 * RewardedListener when one is set. The reward and video callbacks only forward and leave the
 * controller state as it is.
 */
package dortanex.tech.core.mediation;

import android.app.Activity;
import android.util.Log;

import dortanex.tech.core.RewardedListener;
import dortanex.tech.unfiled.AdException;
import dortanex.tech.unfiled.AdapterParameters;
import dortanex.tech.unfiled.MediationAdapter;
import dortanex.tech.unfiled.MediationInfo;
import dortanex.tech.unfiled.RewardedAdapterListener;
import dortanex.tech.unfiled.utils.SdkUtils;

/**
 * Rewarded waterfall: the interstitial one with the video and reward callbacks.
 */
public final class RewardedWaterfall extends AbstractMediationController implements RewardedAdapterListener {

    public RewardedWaterfall(String uuid) {
        super(uuid);
    }

    /**
     * Unchecked cast: the listener set on this controller must be a RewardedListener, or every
     * forwarding callback throws ClassCastException.
     */
    private RewardedListener rewardedListener() {
        return (RewardedListener) listener;
    }

    @Override
    public void loadWithAdapter(Activity activity, MediationAdapter adapter) {
        adapter.setAnalyticTracker(this);
        // Load and show each build their own parameters, so a show reads the merged parameters as
        // they stand at show time.
        adapter.loadRewarded(activity, createAdapterParameters(adapter), this);
    }

    @Override
    public void showWithAdapter(Activity activity, MediationAdapter adapter) {
        adapter.showRewarded(activity, createAdapterParameters(adapter), this);
    }

    @Override
    public void destroyAdapter(MediationAdapter adapter) {
        adapter.destroyRewarded();
    }

    @Override
    public AdapterParameters createAdapterParameters(MediationAdapter adapter) {
        return new RewardedAdapterParameters(this, SdkUtils.getFormattedClassName(adapter.getClass()));
    }

    @Override
    public void markLoaded() {
        Log.i(getLogTag(), buildLogMessage("onRewardedLoaded", "onWaterfallLoaded"));
        // The shared markLoaded runs after the log line and before the listener is told of the
        // load.
        super.markLoaded();
        if (listener != null) {
            rewardedListener().onRewardedLoaded(createAdPayload());
        }
    }

    @Override
    public void resetOnError(AdException exception) {
        // Tagged with its cause first, so the logged JSON, the shared handler and the listener all
        // get the tagged exception.
        exception.setCaused("RewardedWaterfall");
        Log.i(getLogTag(), buildLogMessage("onRewardedLoadFail", "onWaterfallLoadFailed").concat(exception.toJSONString()));
        super.resetOnError(exception);
        if (listener != null) {
            rewardedListener().onRewardedLoadFail(createAdPayload(), exception);
        }
    }

    @Override
    public void onAdShowFailed(AdException exception) {
        exception.setCaused("RewardedWaterfall");
        Log.i(getLogTag(), buildLogMessage("onRewardedShowFailed", "onAdShowFailed").concat(exception.toJSONString()));
        super.onAdShowFailed(exception);
        if (listener != null) {
            rewardedListener().onRewardedShowFailed(createAdPayload(), exception);
        }
    }

    @Override
    public void onAdShown(MediationInfo info) {
        // Unlike the other overrides, the shared handler runs before the log line here.
        super.onAdShown(info);
        Log.i(getLogTag(), buildLogMessage("onRewardedShown", "onAdShown"));
        if (listener != null) {
            rewardedListener().onRewardedShown(createAdPayload());
        }
    }

    @Override
    public void onAdClosed() {
        Log.i(getLogTag(), buildLogMessage("onRewardedClosed", "onAdClosed"));
        super.onAdClosed();
        if (listener != null) {
            rewardedListener().onRewardedClosed(createAdPayload());
        }
    }

    @Override
    public void onUserRewarded() {
        // onUserRewarded is logged, but the two video callbacks below are not; none of the three
        // touches controller state.
        Log.i(getLogTag(), buildLogMessage("onUserRewarded", "onUserRewarded"));
        if (listener != null) {
            rewardedListener().onUserRewarded(createAdPayload());
        }
    }

    @Override
    public void onVideoCompleted() {
        if (listener != null) {
            rewardedListener().onRewardedVideoCompleted(createAdPayload());
        }
    }

    @Override
    public void onVideoStarted() {
        if (listener != null) {
            rewardedListener().onRewardedVideoStarted(createAdPayload());
        }
    }

    @Override
    public String getAdFormat() {
        return "rewarded";
    }

    @Override
    public String getLogTag() {
        return "dortanex-waterfall-rewarded";
    }
}
