// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl.sdk;

import com.applovin.impl.a3;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The loaded ads the SDK keeps track of. */
public final class q {
    private final Set<a3> ads = Collections.synchronizedSet(new HashSet<>());

    public void track(a3 ad) {
        ads.add(ad);
    }

    public void a(a3 ad) {
        ads.remove(ad);
    }
}
