package dortanex.tech.dsp.presentation.activities;

/**
 * Posted when the first video of a rewarded ad starts.
 */
public final class VideoStartedEvent {
    /**
     * Key of the ad whose first video began; no creative is attached.
     */
    public final String adKey;

    public VideoStartedEvent(String adKey) {
        this.adKey = adKey;
    }
}
