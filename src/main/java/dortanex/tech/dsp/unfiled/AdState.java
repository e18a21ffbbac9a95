/*
 * States a DSP ad passes through while loading and showing.
 */
package dortanex.tech.dsp.unfiled;

public enum AdState {
    NOT_LOADED,
    LOADING,
    LOADED,
    SHOWN
}
