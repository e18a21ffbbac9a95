// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl;

/** The key of an internal SDK setting. */
public final class z4 {
    final String name;

    z4(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
