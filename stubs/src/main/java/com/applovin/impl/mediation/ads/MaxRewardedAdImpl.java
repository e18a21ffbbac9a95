// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl.mediation.ads;

import android.content.Context;

import com.applovin.impl.sdk.l;
import com.applovin.mediation.MaxAdFormat;

/** A rewarded ad: the listener, when a MaxRewardedAdListener, gets the reward as the ad closes. */
public class MaxRewardedAdImpl extends MaxFullscreenAdImpl {
    public MaxRewardedAdImpl(String adUnitId, MaxAdFormat format, a_2 activitySource, String tag, l sdk, Context context) {
        super(adUnitId, format, activitySource, tag, sdk, context);
    }
}
