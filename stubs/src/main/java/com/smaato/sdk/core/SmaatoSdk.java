// Stand-in for the Smaato ad SDK (com.smaato.sdk), which can't be had here: only the version that
// SmaatoAdapter reports. SmaatoAdapter serves no ads through the SDK itself.
package com.smaato.sdk.core;

public final class SmaatoSdk {
    private SmaatoSdk() {
    }

    /**
     * Fixed string here; the real SDK reports its own version.
     */
    public static String getVersion() {
        return "22.7.2";
    }
}
