/*
 * Implements the mediation adapter for one ad network. initialize stores the publisher ID. Each
 * load method builds an AdConfig from that ID and the request's server parameters, creates the SDK
 * ad object, attaches an AnalyticListener and a format-specific listener wrapper, and starts
 * loading. Interstitial and rewarded ads stay in fields between load and show, so show must follow
 * a load on the same adapter instance, and destroy clears them. mapError turns SDK errors into
 * AdException codes, and mapMediationInfo supplies the fixed info sent with success callbacks.
 */
package dortanex.tech.adapters.dortanex;

import android.app.Activity;

import java.util.HashMap;

import dortanex.tech.dsp.presentation.ads.BannerAd;
import dortanex.tech.dsp.presentation.ads.InterstitialAd;
import dortanex.tech.dsp.presentation.ads.RewardedAd;
import dortanex.tech.dsp.unfiled.AdConfig;
import dortanex.tech.dsp.unfiled.DspBannerSettings;
import dortanex.tech.dsp.unfiled.RequestInfo;
import dortanex.tech.unfiled.AdException;
import dortanex.tech.unfiled.AdapterInitializationListener;
import dortanex.tech.unfiled.AdapterInitializationParameters;
import dortanex.tech.unfiled.AdapterParameters;
import dortanex.tech.unfiled.AnalyticPayload;
import dortanex.tech.unfiled.AnalyticTracker;
import dortanex.tech.unfiled.BannerAdapterListener;
import dortanex.tech.unfiled.InterstitialAdapterListener;
import dortanex.tech.unfiled.MediationAdapter;
import dortanex.tech.unfiled.MediationInfo;
import dortanex.tech.unfiled.RewardedAdapterListener;

public class DortanexAdapter implements MediationAdapter {

    /**
     * Set by setAnalyticTracker; if it was never called, this stays null and both AnalyticListener
     * and the show-failure paths skip tracking.
     */
    private AnalyticTracker analyticTracker;
    /**
     * Taken from the "app_id" server parameter in initialize; it is the first AdConfig argument of
     * every load and decides isInitialized.
     */
    private String publisherId;
    /**
     * Holds the last loaded interstitial until showInterstitial or destroyInterstitial; each
     * loadInterstitial replaces it.
     */
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    private BannerAd bannerAd;

    /**
     * Checks known substrings of the message in a fixed order and returns the first match. A null
     * message gives code 1 with a fixed description. An invalid application id or a unit ID for
     * the wrong ad type gives 6. A message with both the response-error and timed-out phrases
     * gives 3, and "No content" gives 4. Anything else gives 1 with the original message. Example:
     * "Error receiving a response." alone lacks the timeout phrase, so it falls through to code 1.
     */
    public static AdException mapError(Throwable error, RequestInfo requestInfo) {
        var message = error.getMessage();

        if (message == null) {
            return new AdException(
                    1,
                    "Not error description",
                    mapExtInfo(requestInfo)
            );
        }

        if (message.contains("Invalid application id")) {
            return new AdException(6, mapExtInfo(requestInfo));
        }

        if (message.contains("Incorrect unitID! UnitID is setup for different ad type.")) {
            return new AdException(6, mapExtInfo(requestInfo));
        }

        if (message.contains("Error receiving a response.") && message.contains("The request timed out.")) {
            return new AdException(3, mapExtInfo(requestInfo));
        }

        if (message.contains("No content")) {
            return new AdException(4, mapExtInfo(requestInfo));
        }

        return new AdException(1, message, mapExtInfo(requestInfo));
    }

    /**
     * Builds a new map of request and network-specific IDs from RequestInfo; a null RequestInfo,
     * as from show failures, gives an empty map, not null.
     */
    private static HashMap<String, Object> mapExtInfo(RequestInfo requestInfo) {
        var extInfo = new HashMap<String, Object>();

        if (requestInfo != null) {
            extInfo.put("requestID", requestInfo.getRequestID());
            extInfo.put("drumRequestID", requestInfo.getDrumRequestID());
            extInfo.put("ironSourceAppID", requestInfo.getIronSourceAppID());
            extInfo.put("ironSourceInterstitialPlacementID", requestInfo.getIronSourceInterstitialPlacementID());
            extInfo.put("ironSourceRewardedPlacementID", requestInfo.getIronSourceRewardedPlacementID());
            extInfo.put("yandexInterstitialUnitID", requestInfo.getYandexInterstitialUnitID());
            extInfo.put("yandexRewardedUnitID", requestInfo.getYandexRewardedUnitID());
            extInfo.put("mintegralAppID", requestInfo.getMintegralAppID());
            extInfo.put("mintegralApiKey", requestInfo.getMintegralApiKey());
            extInfo.put("mintegralInterstitialPlacementID", requestInfo.getMintegralInterstitialPlacementID());
            extInfo.put("mintegralInterstitialUnitID", requestInfo.getMintegralInterstitialUnitID());
            extInfo.put("mintegralRewardedPlacementID", requestInfo.getMintegralRewardedPlacementID());
            extInfo.put("mintegralRewardedUnitID", requestInfo.getMintegralRewardedUnitID());
            extInfo.put("appnextInterstitialUnitID", requestInfo.getAppnextInterstitialUnitID());
            extInfo.put("appnextRewardedUnitID", requestInfo.getAppnextRewardedUnitID());
        }

        return extInfo;
    }

    static MediationInfo mapMediationInfo() {
        // Only the currency code and adapter name are set; the other three fields are null.
        return new MediationInfo(null, null, "RUB", null, "DortanexAdapter");
    }

    @Override
    public void destroyBanner() {
        MediationAdapter.super.destroyBanner();

        if (bannerAd != null) {
            bannerAd.destroyAd();
            bannerAd = null;
        }
    }

    @Override
    public void destroyInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.destroyAd();
            interstitialAd = null;
        }
    }

    @Override
    public void destroyRewarded() {
        if (rewardedAd != null) {
            rewardedAd.destroyAd();
            rewardedAd = null;
        }
    }

    @Override
    public String getAdapterVersion() {
        return BuildConfig.BUILD_VERSION;
    }

    @Override
    public String getSdkVersion() {
        return BuildConfig.BUILD_VERSION;
    }

    @Override
    public String getShortName() {
        return "core";
    }

    @Override
    public void initialize(Activity context, AdapterInitializationParameters params, AdapterInitializationListener listener) {
        // The cast assumes app_id is a String when present. A missing key leaves publisherId null,
        // so isInitialized stays false even though the listener is told that initialization
        // finished.
        publisherId = (String) params.getServerParameters().get("app_id");

        listener.onInitializationFinished();
    }

    @Override
    public boolean isInitialized() {
        return publisherId != null;
    }

    @Override
    public void loadBanner(Activity context, AdapterParameters params, BannerAdapterListener listener) {
        // The optional parameters are read as Strings. A missing PUBLISHER_URL or CABINET becomes
        // an empty string, while a missing LOCALE is passed on as null.
        var adUnitID = params.getAdUnitId();
        var publisherURL = (String) params.getServerParameters().get("PUBLISHER_URL");
        var cabinetApiKey = (String) params.getServerParameters().get("CABINET");
        var locale = (String) params.getServerParameters().get("LOCALE");

        // The fixed "android" argument and the debug flag complete the config; publisherId is
        // whatever initialize stored, so it is null if load runs first.
        var adConfig = new AdConfig(
                publisherId,
                adUnitID,
                publisherURL != null ? publisherURL : "",
                cabinetApiKey != null ? cabinetApiKey : "",
                "android",
                params.isDebugMode(),
                locale
        );

        bannerAd = new BannerAd(adConfig, context);
        bannerAd.setAnalyticReporter(new AnalyticListener(analyticTracker));
        bannerAd.setHasConsent(params.hasUserConsent());

        // Both keys must be present with Boolean and Integer values, because the casts unbox them;
        // a missing key throws NullPointerException before the banner loads.
        var showCloseButton = (boolean) (Boolean) params.getServerParameters().get("SHOW_CLOSE_BUTTON");
        var refreshIntervalSeconds = (int) (Integer) params.getServerParameters().get("REFRESH_INTERVAL_SECONDS");

        var bannerSettings = new DspBannerSettings.Builder()
                .setShowCloseButton(showCloseButton)
                .setRefreshIntervalSeconds(refreshIntervalSeconds)
                .build();

        bannerAd.setBannerSettings(bannerSettings);
        bannerAd.setListener(new DortanexBannerListener(listener));
        // The banner has no separate show step; the loaded view reaches the caller through
        // DortanexBannerListener.onAdLoaded.
        bannerAd.loadAd(context);
    }

    @Override
    public void loadInterstitial(Activity context, AdapterParameters params, InterstitialAdapterListener listener) {
        var adUnitID = params.getAdUnitId();
        var publisherURL = (String) params.getServerParameters().get("PUBLISHER_URL");
        var cabinetApiKey = (String) params.getServerParameters().get("CABINET");
        var locale = (String) params.getServerParameters().get("LOCALE");

        var adConfig = new AdConfig(
                publisherId,
                adUnitID,
                publisherURL != null ? publisherURL : "",
                cabinetApiKey != null ? cabinetApiKey : "",
                "android",
                params.isDebugMode(),
                locale
        );

        interstitialAd = new InterstitialAd(adConfig, context);
        interstitialAd.setAnalyticReporter(new AnalyticListener(analyticTracker));
        interstitialAd.setHasConsent(params.hasUserConsent());
        // This wrapper serves the load callbacks; showInterstitial installs a new wrapper around
        // its own listener.
        interstitialAd.setListener(new DortanexInterstitialListener(listener));
        interstitialAd.loadAd(context);
    }

    @Override
    public void loadRewarded(Activity context, AdapterParameters params, RewardedAdapterListener listener) {
        var adUnitID = params.getAdUnitId();
        var publisherURL = (String) params.getServerParameters().get("PUBLISHER_URL");
        var cabinetApiKey = (String) params.getServerParameters().get("CABINET");
        var locale = (String) params.getServerParameters().get("LOCALE");

        var adConfig = new AdConfig(
                publisherId,
                adUnitID,
                publisherURL != null ? publisherURL : "",
                cabinetApiKey != null ? cabinetApiKey : "",
                "android",
                params.isDebugMode(),
                locale
        );

        rewardedAd = new RewardedAd(adConfig, context);
        rewardedAd.setAnalyticReporter(new AnalyticListener(analyticTracker));
        rewardedAd.setHasConsent(params.hasUserConsent());
        rewardedAd.setListener(new DortanexRewardedListener(listener));
        rewardedAd.loadAd(context);
    }

    @Override
    public void setAnalyticTracker(AnalyticTracker tracker) {
        analyticTracker = tracker;
    }

    @Override
    public void showInterstitial(Activity context, AdapterParameters params, InterstitialAdapterListener listener) {
        // Calling show with no prior load, or after destroyInterstitial, fails at once with code
        // 1. The failure goes to the tracker with an empty AnalyticPayload, then to the listener.
        if (interstitialAd == null) {
            var error = new AdException(1);

            if (analyticTracker != null) {
                analyticTracker.onTrackAdShowFailed(new AnalyticPayload(), error);
            }

            listener.onAdShowFailed(error);
        } else {
            // Swapping the SDK listener before showAd sends show, click and close events to the
            // listener passed to this call, not the one given at load.
            interstitialAd.setListener(new DortanexInterstitialListener(listener));
            interstitialAd.showAd(context);
        }
    }

    @Override
    public void showRewarded(Activity context, AdapterParameters params, RewardedAdapterListener listener) {
        // Mirrors showInterstitial: with no loaded rewarded ad, show fails at once with code 1.
        if (rewardedAd == null) {
            var error = new AdException(1);

            if (analyticTracker != null) {
                analyticTracker.onTrackAdShowFailed(new AnalyticPayload(), error);
            }

            listener.onAdShowFailed(error);
        } else {
            // Replaces the load-time wrapper so reward and video events reach this call's
            // listener.
            rewardedAd.setListener(new DortanexRewardedListener(listener));
            rewardedAd.showAd(context);
        }
    }
}
