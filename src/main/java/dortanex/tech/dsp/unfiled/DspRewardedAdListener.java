/*
 * Interstitial callbacks plus a call when the user is rewarded.
 */
package dortanex.tech.dsp.unfiled;

public interface DspRewardedAdListener extends DspInterstitialListener {
    void onUserRewarded();
}
