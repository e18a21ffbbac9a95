/*
 * The request id and drum request id attached to each analytics report of a DSP ad.
 */
package dortanex.tech.dsp.unfiled;

public class ReporterPayload {
    public final String requestID;
    public final String drumRequestID;

    public ReporterPayload(String requestID, String drumRequestID) {
        this.requestID = requestID;
        this.drumRequestID = drumRequestID;
    }
}
