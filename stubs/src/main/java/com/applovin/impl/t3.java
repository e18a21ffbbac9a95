// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl;

import java.util.HashMap;
import java.util.Map;

/** The keys of the internal SDK settings, one per name. */
public final class t3 {
    private static final Map<String, z4> keys = new HashMap<>();

    private t3() {
    }

    public static synchronized z4 a(String name) {
        if (name == null || name.isEmpty()) return null;
        return keys.computeIfAbsent(name, z4::new);
    }
}
