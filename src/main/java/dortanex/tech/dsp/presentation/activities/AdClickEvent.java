package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.unfiled.AdResponse;

/**
 * Posted when a creative of an interstitial is clicked.
 */
public final class AdClickEvent {
    public final String value;
    public final AdResponse clickData;

    public AdClickEvent(String value, AdResponse clickData) {
        this.value = value;
        this.clickData = clickData;
    }
}
