package dortanex.tech.dsp.presentation.views;

import org.greenrobot.eventbus.EventBus;

import dortanex.tech.dsp.unfiled.PeriodicTimer;

/**
 * Refreshes a banner: every period it asks the banner's ad for the next creative.
 */
public final class DrumSwitchingTimer extends PeriodicTimer
{
    final DortanexBannerView view;

    /**
     * Both timing arguments go to PeriodicTimer unchanged.
     */
    public DrumSwitchingTimer(DortanexBannerView view, long intervalMs, int firstDelayPeriods)
    {
        super(intervalMs, firstDelayPeriods);
        this.view = view;
    }

    @Override
    protected void onPeriod()
    {
        // Only posts the request; whoever subscribes for this uuid fetches the creative.
        EventBus.getDefault().post(new ViewNextCreativeEvent(view.uuid));
    }
}
