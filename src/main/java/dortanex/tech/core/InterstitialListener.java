/*
 * Callbacks for an interstitial ad's load, show and close outcomes; the failure callbacks receive
 * the payload and an AdException.
 */
package dortanex.tech.core;

import dortanex.tech.unfiled.AdException;

public interface InterstitialListener extends AdListener {

    void onInterstitialLoaded(AdPayload payload);

    void onInterstitialLoadFail(AdPayload payload, AdException error);

    void onInterstitialShown(AdPayload payload);

    void onInterstitialShowFailed(AdPayload payload, AdException error);

    void onInterstitialClosed(AdPayload payload);
}
