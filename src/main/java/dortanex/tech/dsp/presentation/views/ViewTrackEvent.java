package dortanex.tech.dsp.presentation.views;

import dortanex.tech.dsp.unfiled.AdResponse;

/**
 * Event of the banner view with the given uuid about its shown creative.
 */
public final class ViewTrackEvent
{
    /**
     * The banner view's uuid, which AdLoadCallback sets to the owning ad's uuid.
     */
    public final String adKey;
    public final AdResponse response;

    public ViewTrackEvent(String adKey, AdResponse response)
    {
        this.adKey = adKey;
        this.response = response;
    }
}
