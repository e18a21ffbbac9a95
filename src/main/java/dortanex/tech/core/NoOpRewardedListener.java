/*
 * A RewardedListener with empty bodies for all eight callbacks (load, show, video start and
 * completion, reward and close), so an instance can fill any spot needing a listener and ignores
 * every event.
 */
package dortanex.tech.core;

import dortanex.tech.unfiled.AdException;

public final class NoOpRewardedListener implements RewardedListener {

    @Override
    public void onRewardedLoaded(AdPayload payload) {
    }

    @Override
    public void onRewardedLoadFail(AdPayload payload, AdException error) {
    }

    @Override
    public void onRewardedShown(AdPayload payload) {
    }

    @Override
    public void onRewardedShowFailed(AdPayload payload, AdException error) {
    }

    @Override
    public void onRewardedVideoStarted(AdPayload payload) {
    }

    @Override
    public void onRewardedVideoCompleted(AdPayload payload) {
    }

    @Override
    public void onUserRewarded(AdPayload payload) {
    }

    @Override
    public void onRewardedClosed(AdPayload payload) {
    }
}
