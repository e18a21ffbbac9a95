/*
 * Immutable holder of an ad key, a failure message and the ad response involved. All three are set
 * once in the constructor, and none is checked for null.
 */
package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.unfiled.AdResponse;

/**
 * Posted when an ad activity cannot show a creative.
 */
public final class ActivityShowFailEvent {
    public final String adKey;
    public final String message;
    public final AdResponse adResponse;

    public ActivityShowFailEvent(String adKey, String message, AdResponse adResponse) {
        this.adKey = adKey;
        this.message = message;
        this.adResponse = adResponse;
    }
}
