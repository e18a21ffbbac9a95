// Stand-in for the Ogury ad SDK (com.ogury), which can't be had here; the rules are in core/internal/OguryState.java.
package com.ogury.ad;

import com.ogury.core.OguryError;

public interface OguryBidTokenListener {
    void onBidTokenGenerated(String bidToken);

    void onBidTokenGenerationFailed(OguryError error);
}
