package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.unfiled.AdResponse;

/**
 * Posted when a creative of a rewarded ad is clicked.
 */
public final class TrackClickEvent {
    /**
     * adKey names the ad; markup is the clicked creative's DSP response.
     */
    public final String adKey;
    public final AdResponse markup;

    public TrackClickEvent(String adKey, AdResponse markup) {
        this.adKey = adKey;
        this.markup = markup;
    }
}
