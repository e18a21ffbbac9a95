/*
 * Event carrying one string value; DortanexBannerView subscribes to it but ignores it.
 */
package dortanex.tech.dsp.presentation.views;

public final class SetViewEvent
{
    public final String value;

    public SetViewEvent(String value)
    {
        this.value = value;
    }
}
