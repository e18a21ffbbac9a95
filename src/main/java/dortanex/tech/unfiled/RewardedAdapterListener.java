/*
 * Adds reward plus video start and completion callbacks to the common ones.
 */
package dortanex.tech.unfiled;

public interface RewardedAdapterListener extends MediationAdapterListener {
    void onUserRewarded();

    void onVideoCompleted();

    void onVideoStarted();
}
