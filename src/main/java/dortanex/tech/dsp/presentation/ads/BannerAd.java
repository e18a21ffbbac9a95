/*
 * Banner ad that loads creatives, places its banner view at the bottom centre of an activity, and
 * reports the view's lifecycle to a DspBannerListener. It registers itself on the default EventBus
 * when built. Each subscriber compares the event's adKey with this ad's uuid, so several ads can
 * share the bus and each reacts only to its own view. Created and track events send view tracking
 * and shown reports, and click events send click tracking. A detach event destroys the ad before
 * telling the listener. A next-creative request loads another ad built from the first creative's
 * request data and payload.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.views.CloseViewEvent;
import dortanex.tech.dsp.presentation.views.DortanexBannerView;
import dortanex.tech.dsp.presentation.views.ViewClickEvent;
import dortanex.tech.dsp.presentation.views.ViewCreatedEvent;
import dortanex.tech.dsp.presentation.views.ViewDetachedEvent;
import dortanex.tech.dsp.presentation.views.ViewNextCreativeEvent;
import dortanex.tech.dsp.presentation.views.ViewTrackEvent;
import dortanex.tech.dsp.unfiled.AdConfig;
import dortanex.tech.dsp.unfiled.AdRequest;
import dortanex.tech.dsp.unfiled.AdResponse;
import dortanex.tech.dsp.unfiled.AdState;
import dortanex.tech.dsp.unfiled.DspBannerListener;
import dortanex.tech.dsp.unfiled.DspBannerSettings;
import dortanex.tech.dsp.unfiled.ReporterPayload;

public class BannerAd extends CreativeAdBase {

    private static final int BASE_WIDTH_DP = 320;  // Base banner width
    private static final int BASE_HEIGHT_DP = 50;  // Base banner height
    private static final int EXTRA_PADDING_DP = 16;  // Extra width added to the banner

    /**
     * Starts as an empty built configuration until setBannerSettings replaces it.
     */
    DspBannerSettings bannerSettings = DspBannerSettings.builder().build();
    DortanexBannerView bannerView;

    public BannerAd(AdConfig adConfig, Activity activity) {
        super(adConfig,activity);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            Log.i("dortanex-dsp", "Create new banner ad");
        }
    }

    public void setBannerSettings(DspBannerSettings bannerSettings) {
        this.bannerSettings = bannerSettings;
    }

    // Converts dp to pixels for the given screen density
    private int dpToPx(int dp, float density) {
        // Example: 336 dp at density 2.0 gives 672 px, and at density 1.5 it gives 504 px;
        // fractional results are rounded to the nearest pixel.
        return Math.round(dp * density);
    }

    private void fetchNextAd(Activity activity){
        String requestId = getRandomRequestID();
        AdResponse adResponse = getPrimaryAdResponse();
        // Reuses the first creative's request data and payload so the follow-up request continues
        // the same ad. The answer goes to AdFetchCallback rather than the load callback used for
        // the first fetch.
        AdRequest adRequest = createAdRequest(activity,adResponse.getRequestData());
        adRequest.setPayload(adResponse.getPayload());
        AdFetchCallback callback = new AdFetchCallback(this,adResponse,requestId);
        fetchAd(activity,adRequest,requestId,callback);
    }

    @Override
    public void fetchAd(Activity activity) {
        String requestId = getRandomRequestID();
        AdLoadCallback callback = new AdLoadCallback(this,activity);
        // The first load has no earlier response, so the request is built with null request data.
        fetchAd(activity,createAdRequest(activity,null),requestId,callback);
    }

    public AdResponse getPrimaryAdResponse() {
        return creatives.get(0).response;
    }

    @Override
    public void showAd(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Width is 320 plus 16 dp and height is 50 dp; on a density 3.0 screen the banner is 1008
        // by 150 px.
        int fullWidth = dpToPx(BASE_WIDTH_DP + EXTRA_PADDING_DP, density);
        int fullHeight = dpToPx(BASE_HEIGHT_DP, density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                fullWidth,
                fullHeight
        );

        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Adds the view on top of the activity's existing content instead of replacing it.
        activity.addContentView(bannerView, params);
    }

    @Override
    public int getAdType() {
        // Type code 2 marks banners, while InterstitialAd uses 1.
        return 2;
    }

    @Override
    public void onAdLoaded() {
        setState(AdState.LOADED);
        if(listener != null) {
            // Listener calls go to the UI thread, also once the activity held by reference has
            // been released.
            runOnUi(() ->
                    ((DspBannerListener) listener).onAdLoaded(bannerView)
            );
        }
    }

    private void onImpression() {
        if(listener != null){
            runOnUi(() ->
                    ((DspBannerListener)listener).onImpression()
            );
        }
    }

    @Override
    public void onAdClosed() {
        if(listener != null){
            runOnUi(()->
                    ((DspBannerListener)listener).onAdClosed()
            );
        }
    }

    @Override
    public void destroyAd() {
        // The view reference is cleared before the base teardown, so getBannerView returns null
        // afterwards.
        this.bannerView = null;
        super.destroyAd();
    }

    @Override
    public int getLayoutId() {
        return R.layout.banner_layout;
    }

    @Subscribe
    public void onCloseEvent(CloseViewEvent value) {
        if (value.adKey.equals(uuid)) {
            onAdClosed();
        }
    }

    @Subscribe
    public void onTrackClickEvent(ViewClickEvent value) {
        if (value.adKey.equals(uuid)) {
            trackClick(value.clickData.getClickUrl());
            onTrackAdClicked(new ReporterPayload(value.clickData.getAdId(), ""));
            onAdClicked();
        }
    }

    @Subscribe
    public void onTrackViewEvent(ViewTrackEvent value) {
        if (value.adKey.equals(uuid)) {
            trackView(value.response.getViewTrackingUrl());
            onTrackAdShown(new ReporterPayload(value.response.getAdId(), ""));
        }
    }

    @Subscribe
    public void onCreatedEvent(ViewCreatedEvent value) {
        if (value.adKey.equals(uuid)) {
            trackView(value.response.getViewTrackingUrl());
            onTrackAdShown(new ReporterPayload(value.response.getAdId(), ""));
            onAdShown();
            // Unlike onTrackViewEvent, creation also marks the ad as shown and gives the listener
            // its impression.
            onImpression();
        }
    }

    @Subscribe
    public void onDestroyEvent(ViewDetachedEvent value) {
        if (value.adKey.equals(uuid)) {
            // The ad is torn down before the listener is told, so getBannerView already returns
            // null in onBannerDestroy.
            destroyAd();
            if(listener != null){
                runOnUi(() ->
                        ((DspBannerListener)listener).onBannerDestroy()
                );
            }
        }
    }

    @Subscribe
    public void onRequestNextCreative(ViewNextCreativeEvent value) {
        if (value.adKey.equals(uuid)) {
            // Uses whatever activity the base class reference holds when the event arrives.
            fetchNextAd(activity.get());
        }
    }

    public DortanexBannerView getBannerView() {
        return bannerView;
    }
}
