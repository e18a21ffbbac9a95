package dortanex.tech.dsp.presentation.ads;

import dortanex.tech.dsp.unfiled.RequestInfo;

/**
 * Receives the outcome of one DSP request, on the UI thread.
 */
public interface CreativeLoader {
    void onLoadStart(String requestID);

    void onLoadSuccess(AdCreative creative);

    void onLoadFailed(String adID, Throwable e);

    /**
     * CreativeRequestCallback calls this before onLoadSuccess or onLoadFailed.
     */
    void onRequestInfo(RequestInfo requestInfo);
}
