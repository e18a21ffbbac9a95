package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.unfiled.AdResponse;

/**
 * Posted when the next story of an interstitial comes on screen.
 */
public final class AdShownEvent {
    public final String adKey;
    /**
     * The response of the story now on screen.
     */
    public final AdResponse response;

    public AdShownEvent(String adKey, AdResponse response) {
        this.adKey = adKey;
        this.response = response;
    }
}
