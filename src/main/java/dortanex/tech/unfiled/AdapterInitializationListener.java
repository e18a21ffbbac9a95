/*
 * Callback signalling that an adapter's initialization has finished.
 */
package dortanex.tech.unfiled;

public interface AdapterInitializationListener {
    void onInitializationFinished();
}
