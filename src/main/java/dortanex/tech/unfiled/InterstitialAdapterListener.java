/*
 * Marker subtype: interstitial adapters use the common callbacks unchanged.
 */
package dortanex.tech.unfiled;

public interface InterstitialAdapterListener extends MediationAdapterListener {
}
