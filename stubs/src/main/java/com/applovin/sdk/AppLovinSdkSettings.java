// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public final class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new HashMap<>();
    private final AppLovinTermsAndPrivacyPolicyFlowSettings termsFlow = new AppLovinTermsAndPrivacyPolicyFlowSettings();
    private boolean verboseLogging;
    private boolean creativeDebuggerEnabled = true;
    private boolean muted;
    private String userIdentifier;

    AppLovinSdkSettings() {
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    @Deprecated
    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsFlow;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Only stored here and never read, whereas the AppLovin SDK uses this flag to turn its
     * creative debugger on or off.
     */
    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }
}
