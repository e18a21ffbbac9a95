package dortanex.tech.core;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import data.JsonRequestFactory;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import dortanex.tech.adapters.dortanex.BuildConfig;
import dortanex.tech.analytics.UnexpectedErrorService;
import dortanex.tech.core.mediation.AbstractMediationController;
import dortanex.tech.core.mediation.BannerWaterfall;
import dortanex.tech.core.mediation.InterstitialWaterfall;
import dortanex.tech.core.mediation.RewardedWaterfall;
import dortanex.tech.unfiled.AdException;

/**
 * The SDK state behind DortanexCore: the app key, the custom parameters, one listener per ad type
 * and one mediation controller per ad type and placement. Calls arrive on several threads, so
 * every method is synchronized.
 */
public final class SdkInstanceHolder {
    private static SdkInstanceHolder instance;

    private final HashMap<String, AbstractMediationController> controllers = new HashMap<>();
    private final HashMap<String, Object> customParams = new HashMap<>();
    private final HashMap<String, Object> metaData = new HashMap<>();
    private final HashMap<Integer, AdListener> listeners = new HashMap<>();
    /**
     * Defaults until setBannerCustomSettings. The settings are handed to a banner controller on
     * each loadAd, so a change applies from the next load.
     */
    private BannerSettings bannerSettings = BannerSettings.builder().build();
    private String appKey;
    private boolean userConsent = false;
    private boolean debug = false;

    public static synchronized SdkInstanceHolder getInstance() {
        if (instance == null) {
            instance = new SdkInstanceHolder();
        }
        return instance;
    }

    /**
     * With a PUBLISHER_URL set, the server confirms the app key first; without one the key is
     * taken as it is.
     */
    public void initialize(String appKey, InitializationListener listener) {
        // Not synchronized as a whole: checkAppKey may block on an HTTP call, and holding the lock
        // would hold up every other method meanwhile.
        AdException error = null;
        if (appKey == null || appKey.isEmpty()) {
            error = new AdException(6, "Invalid application id");
        } else {
            error = checkAppKey(appKey, (String) getCustomParam("PUBLISHER_URL"));
        }
        if (error == null) {
            // The key is stored only after a passed check, so a failed initialize keeps any
            // earlier key.
            synchronized (this) {
                this.appKey = appKey;
            }
            UnexpectedErrorService.getInstance().initialize(appKey, (String) getCustomParam("CABINET"));
        }
        // With a null listener the SDK still initializes, and the result shows only through
        // isInitialized.
        if (listener == null) {
            return;
        }
        if (error == null) {
            listener.onInitializeSuccess();
        } else {
            listener.onInitializeFailed(error);
        }
    }

    /**
     * Null means the key is accepted. No PUBLISHER_URL skips the server check entirely.
     */
    private AdException checkAppKey(String appKey, String publisherUrl) {
        if (publisherUrl == null || publisherUrl.isEmpty()) {
            return null;
        }
        HttpUrl base = HttpUrl.parse(publisherUrl);
        if (base == null) {
            return new AdException(6, "Invalid publisher url " + publisherUrl);
        }
        HttpUrl url = base.newBuilder().addPathSegment("init").addQueryParameter("publisherID", appKey).build();
        // execute() blocks the calling thread until the server answers or the call fails.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.isSuccessful()) {
                return null;
            }
            // A 4xx answer means the key was refused (code 6). Any other non-2xx answer or an I/O
            // error is code 1.
            if (response.code() >= 400 && response.code() < 500) {
                return new AdException(6, "Invalid application id");
            }
            return new AdException(1, "Error receiving a response. HTTP " + response.code());
        } catch (IOException e) {
            // A null exception message becomes the text "null".
            return new AdException(1, String.valueOf(e.getMessage()));
        }
    }

    private synchronized Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public synchronized boolean isInitialized() {
        return appKey != null;
    }

    public synchronized boolean isInitialized(String appKey) {
        return this.appKey != null && this.appKey.equals(appKey);
    }

    public synchronized void loadAd(Activity activity, int adType, String placement) {
        // The controller is created even before initialization, so the "not initialized" error
        // still reaches the listener through resetOnError.
        AbstractMediationController controller = controllerOf(adType, placement, true);
        if (controller == null) {
            return;
        }
        // Set on every load, so a listener replaced between loads is the one told about this load.
        controller.setListener(listeners.get(adType));
        if (appKey == null) {
            controller.resetOnError(new AdException(1, "The SDK is not initialized"));
            return;
        }
        // Copied, so a later setCustomParams or setMetaData does not change a load already
        // running. publisherID and the unit key override custom params of the same name.
        HashMap<String, Object> requestParams = new HashMap<>(customParams);
        requestParams.put("publisherID", appKey);
        // For a banner on placement "home", the params get coreBannerUnitID = "home".
        requestParams.put(unitKeyOf(adType), placement);
        controller.setRequestParams(requestParams);
        controller.setExtraData(new HashMap<>(metaData));
        controller.setUserConsent(userConsent);
        controller.setDebugMode(debug);
        if (controller instanceof BannerWaterfall) {
            ((BannerWaterfall) controller).setBannerSettings(bannerSettings);
        }
        controller.loadAd(activity);
    }

    /**
     * controllerOf returns null for unknown types, so only the three known types reach this
     * switch.
     */
    private static String unitKeyOf(int adType) {
        switch (adType) {
            case DortanexCore.BANNER:
                return "coreBannerUnitID";
            case DortanexCore.REWARDED:
                return "coreRewardedUnitID";
            default:
                return "coreInterstitialUnitID";
        }
    }

    private AbstractMediationController controllerOf(int adType, String placement, boolean create) {
        // One controller per type and placement. A null placement still gives a key, ending in
        // "/null".
        String key = adType + "/" + placement;
        AbstractMediationController controller = controllers.get(key);
        // With create false a lookup never adds a controller.
        if (controller != null || !create) {
            return controller;
        }
        switch (adType) {
            case DortanexCore.INTERSTITIAL:
                controller = new InterstitialWaterfall(placement);
                break;
            case DortanexCore.BANNER:
                controller = new BannerWaterfall(placement);
                break;
            case DortanexCore.REWARDED:
                controller = new RewardedWaterfall(placement);
                break;
            default:
                return null;
        }
        controllers.put(key, controller);
        return controller;
    }

    public synchronized boolean isAdLoaded(int adType, String placement) {
        AbstractMediationController controller = controllerOf(adType, placement, false);
        return controller != null && controller.isLoaded();
    }

    public synchronized boolean isAdLoading(int adType, String placement) {
        AbstractMediationController controller = controllerOf(adType, placement, false);
        return controller != null && controller.isLoading();
    }

    /**
     * A placement never loaded can always load.
     */
    public synchronized boolean canLoadAd(int adType, String placement) {
        AbstractMediationController controller = controllerOf(adType, placement, false);
        return controller == null || controller.canLoad();
    }

    public synchronized void setInterstitialListener(InterstitialListener listener) {
        setListener(DortanexCore.INTERSTITIAL, listener);
    }

    public synchronized void setRewardedListener(RewardedListener listener) {
        setListener(DortanexCore.REWARDED, listener);
    }

    public synchronized void setBannerListener(BannerListener listener) {
        setListener(DortanexCore.BANNER, listener);
    }

    /**
     * The setter and loadAd run on threads of their own (DortanexCore), so a load may begin before
     * the listener set just ahead of it: a load of the type still running takes the new listener.
     */
    private void setListener(int adType, AdListener listener) {
        listeners.put(adType, listener);
        // Only controllers still loading take the new listener. The others get it on their next
        // loadAd.
        for (AbstractMediationController controller : controllers.values()) {
            if (adTypeOf(controller) == adType && controller.isLoading()) {
                controller.setListener(listener);
            }
        }
    }

    public synchronized void showAd(Activity activity, int adType, String placement) {
        AbstractMediationController controller = controllerOf(adType, placement, false);
        if (controller != null) {
            controller.showAd(activity);
        }
    }

    public synchronized void destroyAd(int adType) {
        // Loops over a copy of the values. Destroyed controllers stay in the map and are reused by
        // the next loadAd.
        for (AbstractMediationController controller : new ArrayList<>(controllers.values())) {
            if (adTypeOf(controller) == adType) {
                controller.destroyAd();
            }
        }
    }

    /**
     * A controller that is neither a banner nor a rewarded waterfall counts as interstitial.
     */
    private static int adTypeOf(AbstractMediationController controller) {
        if (controller instanceof BannerWaterfall) {
            return DortanexCore.BANNER;
        }
        return controller instanceof RewardedWaterfall ? DortanexCore.REWARDED : DortanexCore.INTERSTITIAL;
    }

    public synchronized void destroyAd(int adType, String placement) {
        AbstractMediationController controller = controllerOf(adType, placement, false);
        if (controller != null) {
            controller.destroyAd();
        }
    }

    public synchronized BannerView getBannerView(String placement) {
        AbstractMediationController controller = controllerOf(DortanexCore.BANNER, placement, false);
        // The cast holds because controllerOf fills BANNER keys only with BannerWaterfall.
        return controller == null ? null : ((BannerWaterfall) controller).getBannerView();
    }

    public String getSdkVersion() {
        return BuildConfig.BUILD_VERSION;
    }

    /**
     * PUBLISHER_URL also becomes the analytics endpoint.
     */
    public synchronized void setCustomParams(String key, Object value) {
        customParams.put(key, value);
        if ("PUBLISHER_URL".equals(key)) {
            // The value is turned into a string. Null clears the endpoint, and no analytics
            // request is built after that.
            JsonRequestFactory.setBaseUrl(value == null ? null : value.toString());
        }
    }

    public synchronized void setMetaData(String key, Object value) {
        metaData.put(key, value);
    }

    /**
     * Null keeps the current settings.
     */
    public synchronized void setBannerCustomSettings(BannerSettings settings) {
        if (settings != null) {
            this.bannerSettings = settings;
        }
    }

    public synchronized void setUserConsent(boolean granted) {
        this.userConsent = granted;
    }

    public synchronized boolean hasUserConsent() {
        return userConsent;
    }

    public synchronized void enableDebug(boolean enabled) {
        this.debug = enabled;
    }
}
