// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.nativeAds.MaxNativeAd;

import java.util.concurrent.atomic.AtomicBoolean;

/** A loaded native ad. */
public class f3 extends a3 {
    private final AtomicBoolean impressionTracked = new AtomicBoolean();
    private final AtomicBoolean clicked = new AtomicBoolean();

    public f3(String adUnitId, MaxNativeAd nativeAd) {
        super(adUnitId, MaxAdFormat.NATIVE, null, null, nativeAd);
    }

    /** Set once the impression was reported. */
    public AtomicBoolean y0() {
        return impressionTracked;
    }

    /** Set once a click was reported. */
    public AtomicBoolean x0() {
        return clicked;
    }
}
