// Stand-in for the Ogury ad SDK (com.ogury), which can't be had here; the rules are in core/internal/OguryState.java.
package com.ogury.ad;

import android.content.Context;

import com.ogury.core.OguryError;
import com.ogury.core.internal.OguryState;

public final class OguryBidTokenProvider {
    private OguryBidTokenProvider() {
    }

    public static void getBidToken(Context context, OguryBidTokenListener listener) {
        String token = OguryState.bidToken;
        OguryState.MAIN.post(() -> {
            if (token == null) listener.onBidTokenGenerationFailed(new OguryError(4000, "SDK not started"));
            else listener.onBidTokenGenerated(token);
        });
    }
}
