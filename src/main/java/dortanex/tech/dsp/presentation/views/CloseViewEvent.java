/*
 * Event carrying the ad key of a view asking to be closed.
 */
package dortanex.tech.dsp.presentation.views;

public final class CloseViewEvent
{
    public final String adKey;

    public CloseViewEvent(String adKey)
    {
        this.adKey = adKey;
    }
}
