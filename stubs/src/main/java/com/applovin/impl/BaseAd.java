// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl;

import java.util.HashMap;
import java.util.Map;

/** Internal int values of an ad; the adapter sets them by reflection through c(String, int). */
public abstract class BaseAd {
    private final Map<String, Integer> values = new HashMap<>();

    private void c(String key, int value) {
        values.put(key, value);
    }
}
