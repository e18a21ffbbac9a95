/*
 * Gives a mediation adapter what it needs to initialize: metadata, credentials, consent and debug
 * flags, each fetched from the controller on every call. Credentials are chosen by matching the
 * adapter's formatted class name, then copied under the shared keys app_id and api_key. Each
 * adapter therefore reads the same keys whatever its merged-params names are.
 */
package dortanex.tech.core.mediation;

import java.util.HashMap;

import dortanex.tech.unfiled.AdapterInitializationParameters;
import dortanex.tech.unfiled.MediationAdapter;
import dortanex.tech.unfiled.utils.SdkUtils;

public final class InitializationParameters implements AdapterInitializationParameters {

    final AbstractMediationController waterfall;
    final MediationAdapter adapter;

    public InitializationParameters(AbstractMediationController waterfall, MediationAdapter adapter) {
        this.waterfall = waterfall;
        this.adapter = adapter;
    }

    @Override
    public HashMap<String, Object> getMetaData() {
        return AbstractMediationController.extraDataOf(waterfall);
    }

    @Override
    public HashMap<String, Object> getServerParameters() {
        HashMap<String, Object> mergedParams = waterfall.getMergedParams();

        HashMap<String, Object> serverParameters = new HashMap<>();

        // The runtime class of the adapter is used, so the substring tests below see its concrete
        // type.
        String clearedName = SdkUtils.getFormattedClassName(adapter.getClass());

        // Each adapter reads its credentials from its own keys
        if (clearedName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
            serverParameters.put("app_id", mergedParams.get("publisherID"));
        } else if (clearedName.contains("dortanex.tech.adapters.ironsource.IronSourceAdapter")) {
            serverParameters.put("app_id", mergedParams.get("ironSourceAppID"));
        } else if (clearedName.contains("dortanex.tech.adapters.mintegral.MintegralAdapter")) {
            // Mintegral is the only adapter here that gets two keys, app_id and api_key.
            serverParameters.put("app_id", mergedParams.get("mintegralAppID"));
            serverParameters.put("api_key", mergedParams.get("mintegralApiKey"));
        }

        // An unmatched adapter gets an empty map. A matched adapter whose key is absent gets
        // app_id mapped to null.
        return serverParameters;
    }

    @Override
    public boolean hasUserConsent() {
        // Consent and debug flags go through the controller's static accessors, not instance
        // methods.
        return AbstractMediationController.userConsentOf(waterfall);
    }

    @Override
    public boolean isDebugMode() {
        return AbstractMediationController.debugModeOf(waterfall);
    }

}
