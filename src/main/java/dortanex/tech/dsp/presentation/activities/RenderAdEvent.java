package dortanex.tech.dsp.presentation.activities;

import java.util.ArrayList;
import dortanex.tech.dsp.presentation.ads.AdCreative;
import dortanex.tech.dsp.unfiled.AdConfig;

/**
 * Answer of a rewarded ad to its opened activity: the creatives and the layout to show them with.
 */
public final class RenderAdEvent {
    public final String adId;
    /**
     * Settings the activity shows the ads with.
     */
    public final AdConfig config;
    /**
     * The list is passed as is, not copied.
     */
    public final ArrayList<AdCreative> ads;
    /**
     * Layout resource of the activity.
     */
    public final int contentView;

    public RenderAdEvent(String adId, AdConfig config, ArrayList<AdCreative> ads, int contentView) {
        this.adId = adId;
        this.config = config;
        this.ads = ads;
        this.contentView = contentView;
    }
}
