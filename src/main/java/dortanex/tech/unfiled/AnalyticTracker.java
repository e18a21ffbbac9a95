/*
 * Mediation analytics sink covering load start, load results, show results and clicks, each tagged
 * with request ids.
 */
package dortanex.tech.unfiled;

public interface AnalyticTracker {
    void onTrackAdClicked(AnalyticPayload payload);

    void onTrackAdLoadFailed(AnalyticPayload payload, AdException exception);

    void onTrackAdLoaded(AnalyticPayload payload);

    void onTrackAdShowFailed(AnalyticPayload payload, AdException exception);

    void onTrackAdShown(AnalyticPayload payload);

    void onTrackLoadStart(AnalyticPayload payload);
}
