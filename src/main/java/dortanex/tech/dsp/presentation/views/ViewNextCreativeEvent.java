package dortanex.tech.dsp.presentation.views;

/**
 * Event asking the banner ad of the view with the given uuid for its next creative.
 */
public final class ViewNextCreativeEvent
{
    /**
     * The banner view's uuid, equal to its ad's uuid.
     */
    public final String adKey;

    public ViewNextCreativeEvent(String adKey)
    {
        this.adKey = adKey;
    }
}
