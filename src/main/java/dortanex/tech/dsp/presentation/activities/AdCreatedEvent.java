package dortanex.tech.dsp.presentation.activities;

/**
 * Posted when a rewarded activity is created; adKey identifies which ad opened.
 */
public final class AdCreatedEvent {
    /**
     * Key of the ad whose activity opened.
     */
    public final String adKey;

    public AdCreatedEvent(String adKey) {
        this.adKey = adKey;
    }
}
