/*
 * Interstitial ad that opens InterstitialAdActivity for its uuid and follows that activity through
 * EventBus events filtered by the same uuid. The ad registers itself on the default bus when it is
 * built. When the activity reports it has opened, the ad sends back the creatives that pass
 * validation, tracks the first one and marks itself shown. Clicks, show failures and closing are
 * turned into tracking reports and listener callbacks.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.activities.ActivityCloseEvent;
import dortanex.tech.dsp.presentation.activities.ActivityShowFailEvent;
import dortanex.tech.dsp.presentation.activities.AdClickEvent;
import dortanex.tech.dsp.presentation.activities.AdOpenedEvent;
import dortanex.tech.dsp.presentation.activities.AdShownEvent;
import dortanex.tech.dsp.presentation.activities.CreativesReadyEvent;
import dortanex.tech.dsp.presentation.activities.InterstitialAdActivity;
import dortanex.tech.dsp.unfiled.AdConfig;
import dortanex.tech.dsp.unfiled.AdResponse;
import dortanex.tech.dsp.unfiled.ReporterPayload;

public class InterstitialAd extends CreativeAdBase {

    public InterstitialAd(AdConfig adConfig, Activity activity) {
        super(adConfig,activity);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            Log.i("dortanex-dsp", "Create new interstitial ad");
        }
    }

    @Override
    public void showAd(Activity activity) {
        // Nothing starts unless canShowAd allows it. The activity finds this ad again through the
        // uuid in the ID extra.
        if(canShowAd()) {
            Intent intent = new Intent(activity, InterstitialAdActivity.class);
            intent.putExtra("ID", uuid);
            activity.startActivity(intent);
        }
    }

    @Override
    public int getAdType() {
        return 1;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_interstitial_ad;
    }

    @Subscribe
    public void onTrackClickEvent(AdClickEvent value) {
        if (value.adKey.equals(uuid)) {
            trackClick(value.clickData.getClickUrl());
            onTrackAdClicked(new ReporterPayload(value.clickData.getAdId(), ""));
            onAdClicked();
        }
    }

    @Subscribe
    public void onTrackViewEvent(AdShownEvent value) {
        if (value.adKey.equals(uuid)) {
            onTrackAdShown(new ReporterPayload(value.response.getAdId(), ""));
        }
    }

    @Subscribe
    public void onCreatedEvent(AdOpenedEvent value) {
        if (value.adKey.equals(uuid)) {
            ArrayList<AdCreative> validCreatives = creteValidCreatives();

            // The ready event is posted even when no creative is valid, so the activity always
            // gets an answer, while tracking only happens for a first creative.
            EventBus.getDefault().post(new CreativesReadyEvent(uuid,adConfig,validCreatives, view));
            if(!validCreatives.isEmpty()){
                AdResponse creative = validCreatives.get(0).response;
                trackView(creative.getViewTrackingUrl());
                onTrackAdShown(new ReporterPayload(creative.getAdId(), ""));
            }
            onAdShown();
        }
    }

    @Subscribe
    public void onShowFailEvent(ActivityShowFailEvent value) {
        if (value.adKey.equals(uuid)) {
            // The same message builds the exception for both the report and the listener.
            onTrackAdShowFailed(new ReporterPayload(value.adResponse.getAdId(), ""), new Exception(value.message));
            onAdShowFailed(new Exception(value.message));
        }
    }

    @Subscribe
    public void onCloseEvent(ActivityCloseEvent value) {
        if (value.adKey.equals(uuid)) {
            onAdClosed();
        }
    }

}
