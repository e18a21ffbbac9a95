package com.velvovik.mediation.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdError;
import com.velvovik.mediation.ContextService;
import com.velvovik.mediation.DebugUnit;
import com.velvovik.mediation.MediationInfo;
import com.velvovik.mediation.MediationUserPrivacy;
import com.velvovik.internal.mediation.SourceConfig;

/**
 * Base of the network adapters: initializes the network SDK and loads its ads. A format the
 * adapter does not override fails with error 10.
 */
public abstract class MediationAdapterBase implements DebugUnit {

    @Nullable
    private MediationInitAdRequest initRequest;
    @Nullable
    private SourceConfig config;
    /**
     * Volatile because it is read and set without a lock from any thread.
     */
    private volatile boolean initialized;

    /** Version of the network SDK. */
    @NonNull
    public abstract String getSDKVersion();

    @NonNull
    public abstract String getAdapterVersion();

    /** The lowest network SDK version the adapter supports; empty for no limit. */
    @NonNull
    public String getMinSDKVersion() {
        return "";
    }

    /** The activity of the network to check in the manifest. */
    @Nullable
    public Class<?> getActivityClass() {
        return null;
    }

    /** A description of an integration problem; null when there is none. */
    @Nullable
    public String getIntegrationError(@NonNull Context context) {
        return null;
    }

    /** Initializes the network; the adapter reports to the request once. */
    public void initAds(@NonNull MediationInitAdRequest request) {
        // The default has nothing to set up and succeeds at once. An override must report success
        // or failure exactly once.
        request.onSuccess();
    }

    /** The request of the adapter's initialization, set before initAds. */
    @NonNull
    public MediationInitAdRequest getInitRequest() {
        // Read once into a local, so a concurrent setInitRequest cannot change it between the
        // check and the return.
        MediationInitAdRequest request = initRequest;
        // Throws rather than returning null before setInitRequest, so getContextService throws
        // then too.
        if (request == null) throw new IllegalStateException("Adapter is not initializing");
        return request;
    }

    public void setInitRequest(@NonNull MediationInitAdRequest request) {
        initRequest = request;
    }

    /** The adapter's configuration, which is also the request of its initialization. */
    @NonNull
    public synchronized SourceConfig getConfig() {
        // Created lazily under the object lock, so every caller gets the same instance.
        if (config == null) config = new SourceConfig(this);
        return config;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @NonNull
    public ContextService getContextService() {
        // Throws IllegalStateException until an init request is set.
        return getInitRequest().getContextService();
    }

    /** Format bits of the formats the network bids on; 0x200 native bid, 0x400 bidding unit. */
    public int supportBidding() {
        // 0 means the adapter takes part in no bidding.
        return 0;
    }

    public void onUserPrivacyChanged(@NonNull MediationUserPrivacy privacy) {
    }

    public void onMuteAdSoundsChanged(boolean muted) {
    }

    /** The unit moved to the mediation of the network id. */
    public void migrateToMediation(int mediationId) {
    }

    /** This adapter's mediation serves the unit. */
    public void connectToOwnMediation(@NonNull MediationInfo unit) {
    }

    /** Collects bidding signals; by default the network has none. */
    public void collectSignals(@NonNull MediationAdSignalRequest request) {
        // Fails at once with error 10, so the caller never waits for signals.
        request.onFailure(new AdError(10, "Signals not supported"));
    }

    @Nullable
    public MediationAdLoader loadAd(@NonNull MediationBannerAdRequest request) {
        // Each format defaults to error 10 and a null loader. An adapter overrides only the
        // formats it serves.
        return notSupported(request);
    }

    @Nullable
    public MediationAdLoader loadAd(@NonNull MediationInterstitialAdRequest request) {
        return notSupported(request);
    }

    @Nullable
    public MediationAdLoader loadAd(@NonNull MediationRewardedAdRequest request) {
        return notSupported(request);
    }

    @Nullable
    public MediationAdLoader loadAd(@NonNull MediationAppOpenAdRequest request) {
        return notSupported(request);
    }

    @Nullable
    public MediationAdLoader loadAd(@NonNull MediationNativeAdRequest request) {
        return notSupported(request);
    }

    @NonNull
    @Override
    public String getLogTag() {
        // The simple class name, so each adapter logs under its own tag.
        return getClass().getSimpleName();
    }

    /** A meta-data value of the app's manifest. */
    @Nullable
    protected String getMetaData(@NonNull String key) {
        try {
            // Any failure, including a missing init request or package, gives null.
            Context context = getContextService().getContext();
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            // A value of any type is turned into its string, so a numeric entry reads as its text.
            Object value = data == null ? null : data.get(key);
            return value == null ? null : value.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    /** The value of a static field, such as a network SDK's version; empty when unreadable. */
    @NonNull
    protected String getConstValue(@NonNull Class<?> clazz, @NonNull String field) {
        try {
            // Passing null reads a static field, and getField finds only public fields.
            Object value = clazz.getField(field).get(null);
            return value == null ? "" : value.toString();
        } catch (Throwable e) {
            // A missing, non-public or non-static field gives an empty string.
            return "";
        }
    }

    @Nullable
    private static MediationAdLoader notSupported(@NonNull MediationAdUnitRequest request) {
        // Reports through the request and returns null, so the caller gets no loader.
        request.onFailure(new AdError(10, "Format not supported"));
        return null;
    }
}
