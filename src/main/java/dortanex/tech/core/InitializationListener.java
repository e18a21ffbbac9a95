package dortanex.tech.core;

import dortanex.tech.unfiled.AdException;

/**
 * SdkInstanceHolder.initialize calls exactly one of these per call, on the thread that called
 * initialize.
 */
public interface InitializationListener {
    void onInitializeSuccess();

    void onInitializeFailed(AdException error);
}
