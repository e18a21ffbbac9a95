// Stand-in for the Ogury ad SDK (com.ogury), which can't be had here; the rules are in core/internal/OguryState.java.
package com.ogury.ad;

import com.ogury.core.OguryError;
import com.ogury.core.internal.OguryState;

public class OguryAdError extends OguryError {
    private final Type type;

    public enum Type { LOAD_ERROR, SHOW_ERROR }

    public OguryAdError(Type type, int code, String message) {
        super(code, message);
        this.type = type;
    }

    /** The answer to a load of this ad unit: null when it loads (rules in OguryState). */
    static OguryAdError forLoad(String adUnitId) {
        if (OguryState.bidToken == null) return new OguryAdError(Type.LOAD_ERROR, 2000, "SDK not started");
        if (OguryState.isUnknown(adUnitId)) return new OguryAdError(Type.LOAD_ERROR, 2100, "Unknown ad unit " + adUnitId);
        return null;
    }

    static OguryAdError notLoaded() {
        return new OguryAdError(Type.SHOW_ERROR, 3201, "No ad loaded");
    }

    public Type getType() {
        return type;
    }
}
