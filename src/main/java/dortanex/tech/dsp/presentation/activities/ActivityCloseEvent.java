package dortanex.tech.dsp.presentation.activities;

/**
 * Posted when an interstitial activity closes, with its ad key.
 */
public final class ActivityCloseEvent {
    /**
     * Key of the ad whose activity closed.
     */
    public final String adKey;

    public ActivityCloseEvent(String adKey) {
        this.adKey = adKey;
    }
}
