/*
 * Callbacks for a banner's load, show, close and impression events; each carries the ad's payload,
 * and the failure callbacks also receive an AdException.
 */
package dortanex.tech.core;

import dortanex.tech.unfiled.AdException;

public interface BannerListener extends AdListener {
    void onBannerLoaded(AdPayload payload);

    void onBannerLoadFailed(AdPayload payload, AdException error);

    void onBannerShown(AdPayload payload);

    void onBannerShowFailed(AdPayload payload, AdException error);

    void onBannerClosed(AdPayload payload);

    void onBannerImpression(AdPayload payload);
}
