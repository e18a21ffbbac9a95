package com.velvovik.mediation.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdSize;
import com.velvovik.mediation.api.MediationAdLoadCallback;
import com.velvovik.mediation.api.MediationAdSignalCallback;

/** A request that another mediation configures and then loads through this SDK. */
public interface MediationMutableAdUnitRequest extends MediationAdUnitRequest {
    void setAdSize(@NonNull AdSize size);

    @NonNull
    default AdSize getAdSize() {
        // This default ignores setAdSize. An implementation that stores the size overrides it.
        return AdSize.BANNER;
    }

    void setAdChoicesPlacement(int placement);

    default int getAdChoicesPlacement() {
        // This default ignores setAdChoicesPlacement and always gives 1.
        return 1;
    }

    void setVideoMuted(boolean muted);

    default boolean isVideoMuted() {
        // This default ignores setVideoMuted and always gives false.
        return false;
    }

    /** Switches the request to the network; 33 switches it to the main (Core) unit. */
    void setSourceId(int sourceId);

    void setParameter(@NonNull String key, @Nullable Object value);

    /**
     * Initializes the adapter first, then loads into the callback.
     */
    void initAndLoadAd(@NonNull MediationAdLoadCallback callback);

    void loadAd(@NonNull MediationAdLoadCallback callback);

    void initAndCollectSignals(@NonNull MediationAdSignalCallback callback);

    void collectSignals(@NonNull MediationAdSignalCallback callback);
}
