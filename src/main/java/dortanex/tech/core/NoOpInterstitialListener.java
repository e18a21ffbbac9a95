/*
 * An InterstitialListener whose five callbacks all have empty bodies, so any interstitial event
 * delivered to an instance is ignored.
 */
package dortanex.tech.core;

import dortanex.tech.unfiled.AdException;

public final class NoOpInterstitialListener implements InterstitialListener {

    @Override
    public void onInterstitialLoaded(AdPayload payload) {
    }

    @Override
    public void onInterstitialLoadFail(AdPayload payload, AdException error) {
    }

    @Override
    public void onInterstitialShown(AdPayload payload) {
    }

    @Override
    public void onInterstitialShowFailed(AdPayload payload, AdException error) {
    }

    @Override
    public void onInterstitialClosed(AdPayload payload) {
    }
}
