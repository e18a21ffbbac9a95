/*
 * Per-request adapter inputs: unit and third-party placement ids, server parameters, consent,
 * debug flag.
 */
package dortanex.tech.unfiled;

import java.util.HashMap;

public interface AdapterParameters {
    String getAdUnitId();

    String getThirdPartyAdPlacementId();

    HashMap<String, Object> getServerParameters();

    boolean hasUserConsent();

    boolean isDebugMode();
}
