/*
 * Callbacks for a rewarded ad: load and show outcomes, with an AdException on failure, plus video
 * start and completion, the reward grant and closing, each with the ad's payload.
 */
package dortanex.tech.core;

import dortanex.tech.unfiled.AdException;

public interface RewardedListener extends AdListener {

    void onRewardedLoaded(AdPayload payload);

    void onRewardedLoadFail(AdPayload payload, AdException error);

    void onRewardedShown(AdPayload payload);

    void onRewardedShowFailed(AdPayload payload, AdException error);

    void onRewardedVideoStarted(AdPayload payload);

    void onRewardedVideoCompleted(AdPayload payload);

    void onUserRewarded(AdPayload payload);

    void onRewardedClosed(AdPayload payload);

}
