/*
 * What an adapter is initialized with: metadata, server parameters, consent and the debug flag.
 */
package dortanex.tech.unfiled;

import java.util.HashMap;

public interface AdapterInitializationParameters {
    HashMap<String, Object> getMetaData();

    HashMap<String, Object> getServerParameters();

    boolean hasUserConsent();

    boolean isDebugMode();
}
