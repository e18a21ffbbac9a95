/*
 * Callbacks shared by full-screen adapters; loads, shows and clicks pass the MediationInfo.
 */
package dortanex.tech.unfiled;

public interface MediationAdapterListener {
    void onAdClosed();

    void onAdLoadFailed(AdException exception);

    void onAdLoaded(MediationInfo mediationInfo);

    void onAdShowFailed(AdException exception);

    void onAdShown(MediationInfo mediationInfo);

    void onClicked(MediationInfo mediationInfo);
}
