// Stand-in for the YSO Network ad SDK (com.ysocorp.ysonetwork), which can't be had here.
// A plain local ad service with only the members YsoNetworkAdapter and its loaders call:
// - initialize marks the SDK ready and makes a session signal (getSignal is null before it);
// - a load answers on the main thread: NotInitialized before initialize, InvalidUnit when the unit
//   id is blank or starts with "unknown", NoFill when the bid response is empty, else None;
// - a show of a loaded unit opens YNWebViewActivity (interstitial, rewarded) or hands a view
//   (banner) to ActionDisplay, reports clicks, and closes with displayed/rewarded flags; a show of
//   a unit that isn't loaded closes at once with displayed = false. A loaded ad is shown once.
package com.ysocorp.ysonetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ysocorp.ysonetwork.enums.YNEnumActionError;
import com.ysocorp.ysonetwork.webview.YNWebViewActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class YsoNetwork {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, String> loaded = new HashMap<>();
    private static volatile String signal;

    private YsoNetwork() {
    }

    /**
     * Fixed string here; the real SDK reports its own version.
     */
    public static String getSdkVersion() {
        return "1.2.9";
    }

    public static void initialize(Context context) {
        if (context == null) throw new IllegalArgumentException("Context is null");
        if (signal == null) signal = UUID.randomUUID().toString();
    }

    public static boolean isInitialize() {
        return signal != null;
    }

    public static String getSignal() {
        return signal;
    }

    public static void interstitialLoad(String unitId, String bidResponse, YNManager.ActionLoad action) {
        load("interstitial", unitId, bidResponse, action);
    }

    public static void bannerLoad(String unitId, String bidResponse, YNManager.ActionLoad action) {
        load("banner", unitId, bidResponse, action);
    }

    public static void rewardedLoad(String unitId, String bidResponse, YNManager.ActionLoad action) {
        load("rewarded", unitId, bidResponse, action);
    }

    public static void interstitialShow(String unitId, YNManager.ActionDisplay action, Activity activity) {
        showScreen("interstitial", unitId, action, activity, false);
    }

    public static void rewardedShow(String unitId, YNManager.ActionDisplay action, Activity activity) {
        showScreen("rewarded", unitId, action, activity, true);
    }

    public static void bannerShow(String unitId, YNManager.ActionDisplay action, Activity activity) {
        onMain(() -> {
            if (take("banner", unitId) == null) {
                action.onClose(false, false);
                return;
            }
            TextView view = new TextView(activity);
            view.setText("Ad");
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> action.onClick());
            action.onDisplay(view);
        });
    }

    private static void load(String format, String unitId, String bidResponse, YNManager.ActionLoad action) {
        YNEnumActionError result;
        if (!isInitialize()) {
            result = YNEnumActionError.NotInitialized;
        } else if (unitId == null || unitId.trim().isEmpty() || unitId.startsWith("unknown")) {
            result = YNEnumActionError.InvalidUnit;
        } else if (bidResponse == null || bidResponse.isEmpty()) {
            result = YNEnumActionError.NoFill;
        } else {
            result = YNEnumActionError.None;
            synchronized (loaded) {
                loaded.put(format + '/' + unitId, bidResponse);
            }
        }
        MAIN.post(() -> action.onLoad(result));
    }

    private static String take(String format, String unitId) {
        synchronized (loaded) {
            return loaded.remove(format + '/' + unitId);
        }
    }

    private static void showScreen(String format, String unitId, YNManager.ActionDisplay action,
                                   Activity activity, boolean rewarded) {
        onMain(() -> {
            if (take(format, unitId) == null) {
                action.onClose(false, false);
                return;
            }
            YNWebViewActivity.open(activity, new YNWebViewActivity.Listener() {
                private boolean displayed;

                @Override
                public void onShown(View content) {
                    displayed = true;
                    action.onDisplay(content);
                }

                @Override
                public void onClicked() {
                    action.onClick();
                }

                @Override
                public void onClosed() {
                    action.onClose(displayed, rewarded && displayed);
                }
            });
        });
    }

    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else MAIN.post(task);
    }
}
