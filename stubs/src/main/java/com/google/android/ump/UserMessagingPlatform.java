/*
 * Stand-in for Google's User Messaging Platform (consent SDK), which cannot be had here. It has only
 * the members UmpConsentPlatform calls. It has no message server: without debug settings an info
 * update fails as a publisher misconfiguration; with forced testing or a test device the debug
 * geography decides, EEA (1) making the form required, and showing the form records consent as
 * obtained. Callbacks come on the main thread.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Info info = new Info();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return info;
    }

    public static void loadConsentForm(Context context,
            OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        if (info.formAvailable) {
            main.post(() -> onSuccess.onConsentFormLoadSuccess(new Form()));
        } else {
            main.post(() -> onFailure.onConsentFormLoadFailure(
                    new FormError(3, "No available form can be built.")));
        }
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static final class Info implements ConsentInformation {
        volatile int status = ConsentStatus.UNKNOWN;
        volatile boolean formAvailable;

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return formAvailable;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess,
                OnConsentInfoUpdateFailureListener onFailure) {
            ConsentDebugSettings debug = params.debugSettings;
            if (debug == null || (!debug.forceTesting && debug.testDeviceIds.isEmpty())) {
                main.post(() -> onFailure.onConsentInfoUpdateFailure(new FormError(3,
                        "Publisher misconfiguration: the stand-in has no consent message for this app.")));
                return;
            }
            boolean required = debug.debugGeography == 1 && !params.tagForUnderAgeOfConsent;
            if (!required) {
                status = ConsentStatus.NOT_REQUIRED;
            } else if (debug.forceTesting || status != ConsentStatus.OBTAINED) {
                status = ConsentStatus.REQUIRED;
            }
            formAvailable = required;
            main.post(onSuccess::onConsentInfoUpdateSuccess);
        }
    }

    private static final class Form implements ConsentForm {
        @Override
        public void show(Activity activity, OnConsentFormDismissedListener listener) {
            if (activity.isDestroyed()) {
                main.post(() -> listener.onConsentFormDismissed(
                        new FormError(3, "Activity is destroyed.")));
                return;
            }
            info.status = ConsentInformation.ConsentStatus.OBTAINED;
            main.post(() -> listener.onConsentFormDismissed(null));
        }
    }
}
