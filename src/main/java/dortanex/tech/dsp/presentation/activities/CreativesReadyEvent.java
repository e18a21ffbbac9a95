package dortanex.tech.dsp.presentation.activities;

import java.util.ArrayList;
import dortanex.tech.dsp.presentation.ads.AdCreative;
import dortanex.tech.dsp.unfiled.AdConfig;

/**
 * Answer of an interstitial to its opened activity: the creatives (stories) and the layout to show them with.
 */
public final class CreativesReadyEvent {
    public final String adKey;
    /**
     * Settings the activity shows the stories with.
     */
    public final AdConfig options;
    /**
     * The list is passed as is, not copied.
     */
    public final ArrayList<AdCreative> stories;
    /**
     * Layout resource of the activity.
     */
    public final int layoutId;

    public CreativesReadyEvent(String adKey, AdConfig options, ArrayList<AdCreative> stories, int layoutId) {
        this.adKey = adKey;
        this.options = options;
        this.stories = stories;
        this.layoutId = layoutId;
    }
}
