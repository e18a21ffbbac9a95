// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl;

import java.util.HashMap;
import java.util.Map;

/** The internal SDK settings. */
public final class a5 {
    private final Map<z4, Object> values = new HashMap<>();

    public synchronized void a(z4 key, Object value) {
        values.put(key, value);
    }
}
