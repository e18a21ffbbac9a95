/*
 * Holds an HTTP status code, body bytes and error, and parses the body as JSON on demand.
 */
package com.velvovik.internal.http;

import kotlin.text.Charsets;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class HttpResponse {

    public final int code;
    public final byte[] body;
    public final Throwable error;

    // Bits 2 and 4 of defaults drop the body and the error
    public HttpResponse(int code, byte[] body,
                        Throwable error, int defaults) {
        this.code = code;
        // For example, defaults 6 sets both bits, so body and error are both null.
        this.body = (defaults & 2) != 0 ? null : body;
        this.error = (defaults & 4) != 0 ? null : error;
    }

    /**
     * Returns null for a missing body or unparsable text, and an empty object for zero bytes. A
     * non-object value such as an array is wrapped under the key data.
     */
    public JSONObject getJson() {
        byte[] body = this.body;
        if (body == null) return null;
        try {
            if (body.length == 0)
                return new JSONObject();

            Object json = new JSONTokener(new String(body, Charsets.UTF_8))
                    .nextValue();
            return json instanceof JSONObject ?
                    (JSONObject) json : new JSONObject()
                    .put("data", json);
        } catch (Throwable ignore) {
            return null;
        }
    }
}
