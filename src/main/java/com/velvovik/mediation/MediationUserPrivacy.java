package com.velvovik.mediation;

import androidx.annotation.Nullable;

/** The user's privacy choices as the networks need them; null means unknown. */
public interface MediationUserPrivacy {
    /** The user's consent for the network id. */
    @Nullable
    Boolean hasConsent(int networkId);

    /** True when the user is a child under COPPA. */
    @Nullable
    Boolean isAppliesCOPPA();

    /** True when the user opted out of the sale of personal data (CCPA). */
    @Nullable
    Boolean isOptOutSaleUS();

    /**
     * Unlike the choices above, this one has no unknown state. The answer is always true or false.
     */
    boolean isAppliesGDPR();
}
