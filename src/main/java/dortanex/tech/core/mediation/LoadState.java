/*
 * The states of a controller's ad, from not loaded through loading and loaded to showing.
 */
package dortanex.tech.core.mediation;

public enum LoadState {
    NOT_LOADED,
    LOADING,
    LOADED,
    SHOWING
}
