package dortanex.tech.core.mediation;

import android.app.Activity;

import dortanex.tech.unfiled.AdException;
import dortanex.tech.unfiled.AdapterInitializationListener;
import dortanex.tech.unfiled.MediationAdapter;

/**
 * Carries a waterfall step on once its adapter has initialized; an adapter that is still not
 * initialized afterwards fails the step.
 */
public final class AdapterListener implements AdapterInitializationListener {
    final AbstractMediationController controller;
    final Activity activity;
    final MediationAdapter adapter;

    public AdapterListener(AbstractMediationController controller, Activity activity, MediationAdapter adapter) {
        this.controller = controller;
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onInitializationFinished() {
        // A finished initialization is not always a successful one, so the adapter state is
        // checked again. An adapter that is still not ready fails this step with code 6.
        if (adapter.isInitialized()) {
            controller.loadWithAdapter(activity, adapter);
        } else {
            controller.onAdLoadFailed(new AdException(6, "Adapter " + adapter.getShortName() + " is not initialized"));
        }
    }
}
