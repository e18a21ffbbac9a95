// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    // Codes in the space that the adapter's MaxError mapping reads (AppLovinMapping.toAdError).
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError(-1, "Internal error");
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No fill");
    public static final MaxAdapterError TIMEOUT = new MaxAdapterError(-1001, "Timeout");
    public static final MaxAdapterError NO_CONNECTION = new MaxAdapterError(-1009, "No connection");
    public static final MaxAdapterError AD_EXPIRED = new MaxAdapterError(-5602, "Ad expired");
    public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError(-5603, "Invalid configuration");
    public static final MaxAdapterError AD_DISPLAY_FAILED = new MaxAdapterError(-2, "Ad display failed");

    private final int code;
    private final String message;
    /**
     * The mediated code and message have no getters in this stub and are read only by toString,
     * whereas MAX's MaxAdapterError exposes them through getters.
     */
    private final int mediatedCode;
    private final String mediatedMessage;

    private MaxAdapterError(int code, String message) {
        this(code, message, 0, "");
    }

    public MaxAdapterError(MaxAdapterError base, int mediatedCode, String mediatedMessage) {
        this(base.code, base.message, mediatedCode, mediatedMessage);
    }

    public MaxAdapterError(int code, String message, int mediatedCode, String mediatedMessage) {
        this.code = code;
        this.message = message;
        this.mediatedCode = mediatedCode;
        this.mediatedMessage = mediatedMessage;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MaxAdapterError(" + code + ", " + message + ", mediated " + mediatedCode + ": " + mediatedMessage + ")";
    }
}
