package dortanex.tech.core.mediation;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import dortanex.tech.adapters.dortanex.DortanexAdapter;
import dortanex.tech.unfiled.AdapterInitializationListener;
import dortanex.tech.unfiled.AdapterInitializationParameters;
import dortanex.tech.unfiled.UnfiledMediationAdapter;

/**
 * The adapter waterfall shared by every controller. DortanexAdapter is the one adapter in this
 * SDK, so the waterfall ends when its step fails.
 */
public final class VRjnUPMScd {
    private static VRjnUPMScd instance;

    private final List<UnfiledMediationAdapter> adapters = new ArrayList<>();

    private VRjnUPMScd() {
        adapters.add(new DortanexAdapter());
    }

    public static synchronized VRjnUPMScd PtgIUH3i67MedAf1LNrAPp2cRXtRv() {
        if (instance == null) {
            instance = new VRjnUPMScd();
        }
        return instance;
    }

    public List<UnfiledMediationAdapter> KIv5Lpst0WgrknpDjU() {
        return adapters;
    }

    /**
     * The adapter of a waterfall step, or null past either end.
     */
    public UnfiledMediationAdapter KIv5Lpst0WgrknpDjU(int index) {
        if (index < 0 || index >= adapters.size()) {
            return null;
        }
        return adapters.get(index);
    }

    public void KIv5Lpst0WgrknpDjU(Activity activity, AdapterInitializationParameters params, int index, AdapterInitializationListener listener) {
        UnfiledMediationAdapter adapter = KIv5Lpst0WgrknpDjU(index);
        if (adapter != null) {
            adapter.initialize(activity, params, listener);
        }
    }
}
