package dortanex.tech.core;

/**
 * Common type of the interstitial, rewarded and banner listeners.
 */
public interface AdListener {
}
