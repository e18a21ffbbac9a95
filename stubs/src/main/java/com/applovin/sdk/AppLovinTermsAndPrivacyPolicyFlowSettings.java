// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.sdk;

public final class AppLovinTermsAndPrivacyPolicyFlowSettings {
    private boolean enabled;

    AppLovinTermsAndPrivacyPolicyFlowSettings() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
