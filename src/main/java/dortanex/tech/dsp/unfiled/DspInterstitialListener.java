/*
 * Adds video start and completion callbacks to the common DSP callbacks.
 */
package dortanex.tech.dsp.unfiled;

public interface DspInterstitialListener extends DspAdListener {
    void onVideoCompleted();

    void onVideoStarted();
}
