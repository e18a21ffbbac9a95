// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl.mediation.ads;

import com.applovin.impl.f3;

public final class a_2 {
    private a_2() {
    }

    /** Where a native ad's tracker reports. */
    public interface a_3 {
        void onImpression(f3 ad);

        void onClick(f3 ad);
    }
}
