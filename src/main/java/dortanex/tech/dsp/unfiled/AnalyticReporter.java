/*
 * Receives the analytics events of a DSP ad, each tagged with request ids; the failure events also
 * carry the Throwable.
 */
package dortanex.tech.dsp.unfiled;

public interface AnalyticReporter {
    void onTrackAdClicked(ReporterPayload payload);

    void onTrackAdLoadFailed(ReporterPayload payload, Throwable throwable);

    void onTrackAdLoaded(ReporterPayload payload);

    void onTrackAdShowFailed(ReporterPayload payload, Throwable throwable);

    void onTrackAdShown(ReporterPayload payload);

    void onTrackLoadStart(ReporterPayload payload);
}
