package dortanex.tech.dsp.presentation.activities;

/**
 * Posted when an interstitial activity closes; value is the ad key.
 */
public final class ActivityCloseEvent {
    public final String value;

    public ActivityCloseEvent(String value) {
        this.value = value;
    }
}
