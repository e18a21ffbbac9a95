/*
 * Bridges the ad SDK's reporter callbacks to the mediation AnalyticTracker. Each event turns the
 * ReporterPayload into an AnalyticPayload that carries only its two request IDs and forwards it.
 * Throwables become AdException through DortanexAdapter.mapError. If setAnalyticTracker was never
 * called before a load, the tracker is null and every callback does nothing.
 */
package dortanex.tech.adapters.dortanex;

import dortanex.tech.dsp.unfiled.AnalyticReporter;
import dortanex.tech.dsp.unfiled.ReporterPayload;
import dortanex.tech.unfiled.AnalyticPayload;
import dortanex.tech.unfiled.AnalyticTracker;

public class AnalyticListener implements AnalyticReporter {

    /**
     * May be null; every callback checks it before forwarding anything.
     */
    final AnalyticTracker tracker;

    public AnalyticListener(AnalyticTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Copies requestID and drumRequestID; any other payload fields are dropped.
     */
    private AnalyticPayload mapPayload(ReporterPayload payload) {
        return new AnalyticPayload(
                payload.requestID,
                payload.drumRequestID
        );
    }

    @Override
    public void onTrackAdClicked(ReporterPayload payload) {
        if (tracker != null) {
            tracker.onTrackAdClicked(mapPayload(payload));
        }
    }

    @Override
    public void onTrackAdLoadFailed(ReporterPayload payload, Throwable throwable) {
        if (tracker != null) {
            // No RequestInfo is available here, so the error's extra info map is empty.
            tracker.onTrackAdLoadFailed(mapPayload(payload), DortanexAdapter.mapError(throwable, null));
        }
    }

    @Override
    public void onTrackAdLoaded(ReporterPayload payload) {
        if (tracker != null) {
            tracker.onTrackAdLoaded(mapPayload(payload));
        }
    }

    @Override
    public void onTrackAdShowFailed(ReporterPayload payload, Throwable throwable) {
        if (tracker != null) {
            tracker.onTrackAdShowFailed(mapPayload(payload), DortanexAdapter.mapError(throwable, null));
        }
    }

    @Override
    public void onTrackAdShown(ReporterPayload payload) {
        if (tracker != null) {
            tracker.onTrackAdShown(mapPayload(payload));
        }
    }

    @Override
    public void onTrackLoadStart(ReporterPayload payload) {
        if (tracker != null) {
            tracker.onTrackLoadStart(mapPayload(payload));
        }
    }
}
