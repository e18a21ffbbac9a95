package dortanex.tech.dsp.presentation.views;

import dortanex.tech.dsp.unfiled.AdResponse;

/**
 * Event of the banner view with the given uuid about its shown creative.
 */
public final class ViewClickEvent
{
    /**
     * The banner view's uuid, which AdLoadCallback sets to the owning ad's uuid.
     */
    public final String adKey;
    public final AdResponse clickData;

    public ViewClickEvent(String adKey, AdResponse clickData)
    {
        this.adKey = adKey;
        this.clickData = clickData;
    }
}
