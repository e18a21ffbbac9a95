package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.unfiled.AdResponse;

/**
 * Posted when a creative of a rewarded ad comes on screen.
 */
public final class TrackViewEvent {
    /**
     * adKey names the ad; markup is the DSP response of the creative seen.
     */
    public final String adKey;
    public final AdResponse markup;

    public TrackViewEvent(String adKey, AdResponse markup) {
        this.adKey = adKey;
        this.markup = markup;
    }
}
