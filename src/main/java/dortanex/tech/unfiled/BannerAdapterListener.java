/*
 * Banner callbacks from a network adapter. This interface does not extend
 * MediationAdapterListener, and its onAdLoaded also hands over the loaded DortanexBannerView.
 */
package dortanex.tech.unfiled;

import dortanex.tech.dsp.presentation.views.DortanexBannerView;

public interface BannerAdapterListener {
    void onClicked(MediationInfo mediationInfo);

    void onAdClosed();

    void onAdLoadFailed(AdException exception);

    void onAdLoaded(MediationInfo mediationInfo, DortanexBannerView bannerView);

    void onAdShowFailed(AdException exception);

    void onAdShown(MediationInfo mediationInfo);

    void onBannerDestroy();

    void onImpression(MediationInfo mediationInfo);
}
