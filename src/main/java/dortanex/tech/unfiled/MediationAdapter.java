/*
 * Interstitial and rewarded each have load, show and destroy calls that share one
 * AdapterParameters type and their own listener type, while banners only load. destroyBanner has
 * an empty default, so an adapter without banner cleanup need not implement it, unlike the other
 * two destroy calls. The tracker set through setAnalyticTracker receives the adapter's analytics
 * events.
 */
package dortanex.tech.unfiled;

import android.app.Activity;

/**
 * One network of the waterfall. Banners have no show call: the loaded view is shown by the app.
 */
public interface MediationAdapter {
    void initialize(Activity activity, AdapterInitializationParameters params, AdapterInitializationListener listener);

    boolean isInitialized();

    void loadInterstitial(Activity activity, AdapterParameters params, InterstitialAdapterListener listener);

    void showInterstitial(Activity activity, AdapterParameters params, InterstitialAdapterListener listener);

    void loadRewarded(Activity activity, AdapterParameters params, RewardedAdapterListener listener);

    void showRewarded(Activity activity, AdapterParameters params, RewardedAdapterListener listener);

    void loadBanner(Activity activity, AdapterParameters params, BannerAdapterListener listener);

    void destroyInterstitial();

    void destroyRewarded();

    default void destroyBanner() {
    }

    void setAnalyticTracker(AnalyticTracker tracker);

    String getShortName();

    String getAdapterVersion();

    String getSdkVersion();
}
