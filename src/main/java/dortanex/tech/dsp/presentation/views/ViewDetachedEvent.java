/*
 * Event carrying the ad key of a banner that has left its window.
 */
package dortanex.tech.dsp.presentation.views;

public final class ViewDetachedEvent
{
    public final String adKey;

    public ViewDetachedEvent(String adKey)
    {
        this.adKey = adKey;
    }
}
