/*
 * Banner callbacks on top of DspAdListener: the loaded view, banner destruction and impressions.
 */
package dortanex.tech.dsp.unfiled;

import dortanex.tech.dsp.presentation.views.DortanexBannerView;

public interface DspBannerListener extends DspAdListener {
    void onAdLoaded(DortanexBannerView bannerView);

    void onBannerDestroy();

    void onImpression();
}
