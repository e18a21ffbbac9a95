/*
 * Shows rewarded creatives in a separate activity and learns what happens there through EventBus.
 * The constructor registers the instance once, and showAd starts the activity with the ad's uuid.
 * Every subscriber acts only on events whose adKey matches that uuid, so several ads can share the
 * bus. Creation, video, close, failure, click and view events become tracking calls and listener
 * callbacks, with the reward granted on video completion.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.activities.ActivityShowFailEvent;
import dortanex.tech.dsp.presentation.activities.AdClosedEvent;
import dortanex.tech.dsp.presentation.activities.AdCreatedEvent;
import dortanex.tech.dsp.presentation.activities.RenderAdEvent;
import dortanex.tech.dsp.presentation.activities.RewardedAdActivity;
import dortanex.tech.dsp.presentation.activities.TrackClickEvent;
import dortanex.tech.dsp.presentation.activities.TrackViewEvent;
import dortanex.tech.dsp.presentation.activities.VideoCompletedEvent;
import dortanex.tech.dsp.presentation.activities.VideoStartedEvent;
import dortanex.tech.dsp.unfiled.AdConfig;
import dortanex.tech.dsp.unfiled.AdResponse;
import dortanex.tech.dsp.unfiled.DspRewardedAdListener;
import dortanex.tech.dsp.unfiled.ReporterPayload;

public class RewardedAd extends CreativeAdBase {

    public RewardedAd(AdConfig config, Activity activity) {
        super(config, activity);
        // The check avoids a second registration, which EventBus rejects by throwing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            Log.i("dortanex-dsp", "Create new rewarded ad");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_rewarded_ad;
    }

    @Override
    public int getAdType() {
        return 3;
    }

    @Override
    public void showAd(Activity activity) {
        // Nothing happens when canShowAd() is false, and no failure callback is sent from here.
        if (canShowAd()) {
            Intent intent = new Intent(activity, RewardedAdActivity.class);
            // The uuid stored under ID is the key the subscribers below compare against
            // event.adKey.
            intent.putExtra("ID", uuid);
            activity.startActivity(intent);
        }
    }

    /**
     * Casts the listener to DspRewardedAdListener, so the listener must be of that type. The call
     * runs through runOnUi.
     */
    private void onUserRewarded() {
        if (listener != null) {
            runOnUi(() -> {
                DspRewardedAdListener cl = (DspRewardedAdListener) listener;
                cl.onUserRewarded();
            });
        }
    }

    @Subscribe
    public void onVideoStartedEvent(VideoStartedEvent event) {
        if (event.adKey.equals(uuid)) {
            onVideoStarted();
        }
    }

    @Subscribe
    public void onVideoCompletedEvent(VideoCompletedEvent event) {
        if (event.adKey.equals(uuid)) {
            // Completion is reported first, and the reward follows it.
            onVideoCompleted();
            onUserRewarded();
        }
    }

    @Subscribe
    public void onCreatedEvent(AdCreatedEvent event) {
        if (event.adKey.equals(uuid)) {
            // Only creatives with a web view are passed to rendering. View tracking and the shown
            // report use the first of them, and onAdShown is called even when the list is empty.
            ArrayList<AdCreative> creatives = creteValidCreatives();
            EventBus.getDefault().post(new RenderAdEvent(uuid, adConfig, creatives, view));
            if (!creatives.isEmpty()) {
                AdResponse markup = creatives.get(0).response;
                trackView(markup.getViewTrackingUrl());
                onTrackAdShown(new ReporterPayload(markup.getAdId(), ""));
            }
            onAdShown();
        }
    }

    @Subscribe
    public void onCloseEvent(AdClosedEvent event) {
        if (event.adKey.equals(uuid)) {
            onAdClosed();
        }
    }

    @Subscribe
    public void onShowFailEvent(ActivityShowFailEvent event) {
        if (event.adKey.equals(uuid)) {
            // A missing response gives an empty ad id. The event message is wrapped in one new
            // exception for tracking and another for the listener.
            String adId = event.adResponse == null ? "" : event.adResponse.getAdId();
            onTrackAdShowFailed(new ReporterPayload(adId, ""), new Exception(event.message));
            onAdShowFailed(new Exception(event.message));
        }
    }

    @Subscribe
    public void onTrackClickEvent(TrackClickEvent event) {
        if (event.adKey.equals(uuid)) {
            trackClick(event.markup.getClickUrl());
            onTrackAdClicked(new ReporterPayload(event.markup.getAdId(), ""));
            onAdClicked();
        }
    }

    @Subscribe
    public void onTrackViewEvent(TrackViewEvent event) {
        if (event.adKey.equals(uuid)) {
            // Reports a shown event without calling a tracking URL, unlike the creation path.
            onTrackAdShown(new ReporterPayload(event.markup.getAdId(), ""));
        }
    }
}
