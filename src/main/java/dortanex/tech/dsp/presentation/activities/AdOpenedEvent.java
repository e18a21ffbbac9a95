/*
 * Immutable event carrying an ad key; InterstitialAdActivity posts it on the default EventBus when
 * created.
 */
package dortanex.tech.dsp.presentation.activities;

public final class AdOpenedEvent {
    public final String adKey;

    public AdOpenedEvent(String adKey) {
        this.adKey = adKey;
    }
}
