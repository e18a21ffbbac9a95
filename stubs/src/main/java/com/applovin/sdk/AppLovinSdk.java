// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

import com.applovin.impl.sdk.l;

public final class AppLovinSdk {
    public static final String VERSION = "13.6.2";
    private static AppLovinSdk instance;

    private final l core;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    private AppLovinSdk(Context appContext) {
        core = new l(appContext);
    }

    /** One instance per application (a new Application, as in a new test run, gets a new one). */
    public static synchronized AppLovinSdk getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.core.getContext() != app) instance = new AppLovinSdk(app);
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    /** Always succeeds, answering on the main thread. */
    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        l.MAIN.post(() -> {
            core.setInitialized();
            if (listener != null) listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    public boolean isInitialized() {
        return core.isInitialized();
    }

    public void showMediationDebugger() {
        // This only logs a line; the real SDK opens its mediation debugger screen here.
        Log.i("AppLovinSdk", "The stand-in has no mediation debugger");
    }

    public l a() {
        return core;
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
