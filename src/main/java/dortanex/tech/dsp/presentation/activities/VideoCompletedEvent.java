package dortanex.tech.dsp.presentation.activities;

/**
 * Posted when a rewarded ad has played to its end.
 */
public final class VideoCompletedEvent {
    /**
     * Key of the ad whose playback ended; no creative is attached.
     */
    public final String adKey;

    public VideoCompletedEvent(String adKey) {
        this.adKey = adKey;
    }
}
