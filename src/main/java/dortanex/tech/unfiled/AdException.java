/*
 * Carries an error code, a message, an optional cause label and a map of extra details, and writes
 * them out as JSON. Every constructor ends in the four-argument one, which replaces a null map
 * with an empty one, so getExternalInfo never returns null.
 */
package dortanex.tech.unfiled;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Error reported by the SDK. Codes: 1 internal, 3 timeout, 4 no content, 6 invalid configuration.
 * A constructor without a message takes the default message of its code.
 */
public class AdException extends Exception {
    private final int code;
    private final HashMap<String, Object> externalInfo;
    /**
     * Starts empty, so the JSON has a caused key even when setCaused was never called.
     * setCaused(null) removes that key, because org.json drops null values.
     */
    private String caused = "";

    public AdException(int code) {
        this(code, defaultMessage(code), new HashMap<>());
    }

    public AdException(int code, String message) {
        this(code, message, new HashMap<>());
    }

    public AdException(int code, HashMap<String, Object> externalInfo) {
        this(code, defaultMessage(code), externalInfo);
    }

    public AdException(int code, String message, HashMap<String, Object> externalInfo) {
        super(message);
        this.code = code;
        this.externalInfo = externalInfo != null ? externalInfo : new HashMap<>();
    }

    private static String defaultMessage(int code) {
        switch (code) {
            case 3:
                return "The request timed out";
            case 4:
                return "No content";
            case 6:
                return "Invalid configuration";
            // Any other code, such as 1 or 5, gets the internal error text.
            default:
                return "Internal error";
        }
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the stored map itself, so changes made through it show up in later toJSONString
     * output.
     */
    public HashMap<String, Object> getExternalInfo() {
        return externalInfo;
    }

    public void setCaused(String caused) {
        this.caused = caused;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", getMessage());
            json.put("caused", caused);
            JSONObject ext = new JSONObject();
            for (String key : externalInfo.keySet()) {
                // A null value becomes JSONObject.NULL, so its key stays in extInfo with a JSON
                // null instead of being dropped.
                ext.put(key, externalInfo.get(key) == null ? JSONObject.NULL : externalInfo.get(key));
            }
            json.put("extInfo", ext);
        } catch (JSONException e) {
            // put throws for a non-finite number, such as a NaN Double in externalInfo. The
            // fallback then keeps only the code, for example {"code":6}.
            return "{\"code\":" + code + "}";
        }
        return json.toString();
    }
}
