// Stand-in for the Ogury ad SDK (com.ogury), which can't be had here; the rules are in core/internal/OguryState.java.
// The stand-in's shared state. Rules of this plain local ad service:
// - Ogury.start answers on the main thread: onFailed(1000) when the asset key is blank or starts
//   with "unknown", else onStarted;
// - a load answers on the main thread: LOAD_ERROR 2000 before start, LOAD_ERROR 2100 when the ad
//   unit id is blank or starts with "unknown", else loaded (the bid response is optional);
// - show() of an ad that isn't loaded answers SHOW_ERROR 3201; a loaded interstitial or rewarded ad
//   opens InterstitialActivity once (impression, click on the page, reward then close on exit);
// - a banner view reports its impression when it is loaded and attached, and clicks on it;
// - the bid token is made at start; asked before start it fails with 4000.
// The codes are the ones the adapter's error mapping reads.
package com.ogury.core.internal;

import android.os.Handler;
import android.os.Looper;

public final class OguryState {
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    public static volatile String bidToken;

    private OguryState() {
    }

    public static boolean isUnknown(String id) {
        return id == null || id.trim().isEmpty() || id.startsWith("unknown");
    }
}
