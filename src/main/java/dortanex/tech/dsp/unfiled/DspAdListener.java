package dortanex.tech.dsp.unfiled;

/**
 * Callbacks every DSP ad makes, on the UI thread.
 */
public interface DspAdListener {
    void onAdClicked();

    void onAdClosed();

    /**
     * requestInfo gives the request ids and, on a no-fill, the next networks.
     */
    void onAdLoadFailed(Throwable throwable, RequestInfo requestInfo);

    void onAdLoaded();

    void onAdShowFailed(Throwable throwable);

    void onAdShown();
}
