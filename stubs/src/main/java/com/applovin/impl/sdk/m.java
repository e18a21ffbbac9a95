// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl.sdk;

/** Holds the package name the SDK reports; the adapter overrides field j by reflection. */
public final class m {
    private static String j;

    private m() {
    }
}
