package com.velvovik.internal.services;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvovik.internal.consent.IabConsentReader;
import com.velvovik.internal.mediation.MediationSdkFactory;
import com.velvovik.mediation.MediationUserPrivacy;
import com.cleversolutions.ads.android.CAS;

/**
 * The user's consent as the SDK keeps it: the regulation that applies (from the remote
 * configuration or the IAB values of the app's CMP) and the answer of the consent form, stored in
 * the SDK's preferences.
 */
public final class ConsentSettings implements MediationUserPrivacy {

    /** "gdpr", "ccpa", or null while unknown. */
    @Nullable
    private volatile String regulation;
    /** 0 not asked, 1 accepted, 2 declined. */
    private volatile int consent;
    /** 1 skips the consent form (the remote "consent_request_mode"). */
    private volatile int requestMode;
    @Nullable
    private SharedPreferences preferences;
    @NonNull
    private final IabConsentReader iab;

    ConsentSettings(@NonNull IabConsentReader iab) {
        this.iab = iab;
    }

    /**
     * Must run before answers are stored, or applyConsentStatus keeps them only in memory. A
     * missing key reads as 0, not asked.
     */
    void load(@NonNull SharedPreferences preferences) {
        this.preferences = preferences;
        consent = preferences.getInt("cas_consent", 0);
    }

    public void setRegulation(@Nullable String regulation) {
        this.regulation = regulation;
    }

    @Nullable
    public String getRegulation() {
        // A regulation set from the configuration wins. Otherwise the CMP's gdprApplies decides:
        // false gives "none", which counts as neither GDPR nor CCPA, and unset gives null.
        String value = regulation;
        if (value != null) return value;
        Boolean applies = iab.getGdprApplies();
        if (applies == null) return null;
        return applies ? "gdpr" : "none";
    }

    public int getRequestMode() {
        return requestMode;
    }

    public void setRequestMode(int requestMode) {
        this.requestMode = requestMode;
    }

    /** 1 when the app's user is under 13 (CAS.targetingOptions.age), 0 when older, -1 unknown. */
    public int getUnderAgeTag() {
        int age = CAS.getTargetingOptions().getAge();
        // An age of 0 or less means the app set none.
        if (age <= 0) return -1;
        return age < 13 ? 1 : 0;
    }

    /** 1 when ad tracking is limited: the device gave no advertising id it allows tracking with. */
    public int getAdTrackingStatus() {
        // Any status but 3 counts as limited, including 0 before an advertising id is known.
        return SdkSettings.INSTANCE.deviceInfo.trackingStatus == 3 ? 0 : 1;
    }

    /** The status a consent form reports without showing: 3 when the user already answered. */
    public int getResultCode() {
        return consent != 0 ? 3 : 0;
    }

    /**
     * Stores the answer of a consent form (1 accepted or 2 declined in the SDK's dialog, reported
     * as 3 obtained; 3 obtained, 4 not required, 5 unavailable, others failures) and gives the
     * status to report. An obtained answer is handed to the initialized adapters.
     */
    public int applyConsentStatus(int status) {
        // The SDK's own dialog answers 1 or 2. Both are stored, and reported as 3 obtained.
        if (status == 1 || status == 2) {
            consent = status;
            status = 3;
        } else if (status == 3 && consent == 0) {
            consent = 1;
        }
        SharedPreferences prefs = preferences;
        // This write runs for every status, failures included. Before load there are no
        // preferences, so nothing is written.
        if (prefs != null) prefs.edit().putInt("cas_consent", consent).apply();
        // Only an obtained answer reaches the adapters. Not required, unavailable and failures
        // leave them as they were.
        if (status == 3) MediationSdkFactory.setUserPrivacy(this);
        return status;
    }

    @Override
    public boolean isAppliesGDPR() {
        return "gdpr".equals(getRegulation());
    }

    public boolean isAppliesCCPA() {
        return "ccpa".equals(getRegulation());
    }

    @Nullable
    @Override
    public Boolean isAppliesCOPPA() {
        int underAgeTag = getUnderAgeTag();
        return underAgeTag < 0 ? null : underAgeTag == 1;
    }

    @Nullable
    @Override
    public Boolean isOptOutSaleUS() {
        // Null outside CCPA, so adapters leave the sale opt-out unset.
        if (!isAppliesCCPA()) return null;
        return consent == 2;
    }

    /** The IAB US Privacy string: the app's CMP value, or one made from the answer. */
    @Nullable
    public String getUSPrivacyString() {
        String usp = iab.getUspString();
        // A string stored by the app's CMP wins over the SDK's own answer.
        if (usp != null) return usp;
        // With no answer, only the version is given: "1---". Otherwise notice is given, the sale
        // opt-out follows a decline, and the last field is N.
        if (consent == 0) return "1---";
        return consent == 2 ? "1YYN" : "1YNN";
    }

    @Nullable
    public String getConsentString() {
        return iab.getTcString();
    }

    @Nullable
    @Override
    public Boolean hasConsent(int networkId) {
        // The same answer applies to every network id.
        if (consent == 0) return null;
        return consent == 1;
    }
}
