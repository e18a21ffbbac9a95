// Stand-in for the Ogury ad SDK (com.ogury), which can't be had here; the rules are in core/internal/OguryState.java.
package com.ogury.sdk;

import android.content.Context;

import com.ogury.core.OguryError;
import com.ogury.core.internal.OguryState;

import java.util.UUID;

public final class Ogury {
    private static volatile int childPrivacy;

    private Ogury() {
    }

    public static String getSdkVersion() {
        return "6.2.2";
    }

    public static void start(Context context, String assetKey, OguryOnStartListener listener) {
        if (OguryState.isUnknown(assetKey)) {
            OguryState.MAIN.post(() -> listener.onFailed(new OguryError(1000, "Unknown asset key " + assetKey)));
            return;
        }
        if (OguryState.bidToken == null) OguryState.bidToken = UUID.randomUUID().toString();
        OguryState.MAIN.post(listener::onStarted);
    }

    /**
     * Stored but never read in this stub, whereas the Ogury SDK applies it to its ads.
     */
    public static void applyChildPrivacy(int value) {
        childPrivacy = value;
    }
}
