package dortanex.tech.dsp.presentation.activities;

/**
 * Posted when a rewarded activity closes.
 */
public final class AdClosedEvent {
    /**
     * Key of the ad whose activity closed.
     */
    public final String adKey;

    public AdClosedEvent(String adKey) {
        this.adKey = adKey;
    }
}
