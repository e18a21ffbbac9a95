package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.unfiled.AdResponse;

/**
 * Posted when a creative of an interstitial is clicked.
 */
public final class AdClickEvent {
    public final String adKey;
    /**
     * The response of the clicked creative.
     */
    public final AdResponse clickData;

    public AdClickEvent(String adKey, AdResponse clickData) {
        this.adKey = adKey;
        this.clickData = clickData;
    }
}
