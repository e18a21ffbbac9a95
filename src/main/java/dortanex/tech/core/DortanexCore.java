/*
 * A static entry point that forwards every call to SdkInstanceHolder.getInstance(). Setters,
 * loads, shows and destroys run asynchronously, each on its own new thread through
 * executeTaskWithHandler, while queries and getBannerView run synchronously on the caller's
 * thread. Because each asynchronous call gets a separate thread, two calls made back to back, such
 * as setBannerListener followed by loadAd, have no guaranteed order. A query made right after
 * initialize or loadAd may still report the earlier state.
 */
package dortanex.tech.core;

import android.app.Activity;

import dortanex.tech.analytics.UnexpectedErrorService;

public class DortanexCore {

    /**
     * Ad-type codes passed as adType to the load, show, query and destroy methods.
     */
    public static final int INTERSTITIAL = 1;
    public static final int BANNER = 2;
    public static final int REWARDED = 3;

    /**
     * Returns at once; the listener, not the return value, reports the result.
     */
    public static void initialize(String appKey, InitializationListener listener) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .initialize(appKey, listener));
    }

    /**
     * Synchronous, so right after initialize this may still return false.
     */
    public static boolean isInitialized() {
        return SdkInstanceHolder.getInstance()
                .isInitialized();
    }

    public static boolean isInitialized(String appKey) {
        return SdkInstanceHolder.getInstance()
                .isInitialized(appKey);
    }

    /**
     * The load runs on a separate thread, so isAdLoaded or isAdLoading may not reflect it yet when
     * this returns.
     */
    public static void loadAd(Activity activity, int adType, String placement) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .loadAd(activity, adType, placement));
    }

    public static boolean isAdLoaded(int adType, String placement) {
        return SdkInstanceHolder.getInstance()
                .isAdLoaded(adType, placement);
    }

    public static boolean isAdLoading(int adType, String placement) {
        return SdkInstanceHolder.getInstance()
                .isAdLoading(adType, placement);
    }

    public static boolean canLoadAd(int adType, String placement) {
        return SdkInstanceHolder.getInstance()
                .canLoadAd(adType, placement);
    }

    /**
     * Runs on its own thread like loadAd, so a load started in between may begin before this
     * listener is set.
     */
    public static void setInterstitialListener(InterstitialListener listener) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .setInterstitialListener(listener));
    }

    public static void showAd(Activity activity, int adType, String placement) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .showAd(activity, adType, placement));
    }

    public static void destroyAd(int adType) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .destroyAd(adType));
    }

    public static void destroyAd(int adType, String placement) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .destroyAd(adType, placement));
    }

    public static void setRewardedListener(RewardedListener listener) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .setRewardedListener(listener));
    }

    public static void setBannerListener(BannerListener listener) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .setBannerListener(listener));
    }

    /**
     * Returns synchronously on the caller's thread, unlike the setters; getting the view does not
     * wait for any pending asynchronous call.
     */
    public static BannerView getBannerView(String placement) {
        return SdkInstanceHolder.getInstance()
                .getBannerView(placement);
    }

    public static String getSdkVersion() {
        return SdkInstanceHolder.getInstance()
                .getSdkVersion();
    }

    public static void setCustomParams(String key, Object value) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .setCustomParams(key, value));
    }

    public static void setMetaData(String key, Object value) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .setMetaData(key, value));
    }

    public static void setBannerCustomSettings(BannerSettings settings) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .setBannerCustomSettings(settings));
    }

    public static void setUserConsent(boolean granted) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .setUserConsent(granted));
    }

    public static boolean hasUserConsent() {
        return SdkInstanceHolder.getInstance()
                .hasUserConsent();
    }

    public static void enableDebug(boolean enabled) {
        executeTaskWithHandler(() -> SdkInstanceHolder.getInstance()
                .enableDebug(enabled));
    }

    /**
     * Every call starts a new thread named "dortanex.tech.thread" with no queue or pool.
     * Exceptions thrown by the task are caught and passed to UnexpectedErrorService. The
     * uncaught-exception handler reports any other Throwable, such as an Error, so no failure
     * reaches the caller.
     */
    private static void executeTaskWithHandler(Runnable task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                UnexpectedErrorService.getInstance()
                        .createUnexpectedEvent(e);
            }
        });
        t.setName("dortanex.tech.thread");
        t.setUncaughtExceptionHandler((thread, throwable) ->
                UnexpectedErrorService.getInstance()
                        .createUnexpectedEvent(throwable)
        );
        t.start();
    }

}
