package com.velvovik.mediation.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A bid: a price whose content is loaded only when the bid wins. */
public interface MediationAdBid extends MediationAd {
    /** The bid markup or token. */
    @Nullable
    String getBidResponse();

    /**
     * Loads the content of the winning bid and reports it through the request. The price is the
     * clearing price, the network id the network that set it (33 when unknown).
     */
    void loadAdContent(@NonNull MediationAdContentRequest request, double price, int networkId);

    /** Tells the bid it lost: 2 expired, 102 lost in another mediation, 103 lost the auction. */
    void noticeLoss(int reason, double price, int winnerNetworkId);
}
