package dortanex.tech.unfiled;

/**
 * Request ids of an analytics event; the no-argument form carries empty ids.
 */
public class AnalyticPayload {
    public final String requestID;
    public final String drumRequestID;

    public AnalyticPayload() {
        // Empty strings, not null, for events without request ids.
        this("", "");
    }

    public AnalyticPayload(String requestID, String drumRequestID) {
        this.requestID = requestID;
        this.drumRequestID = drumRequestID;
    }
}
