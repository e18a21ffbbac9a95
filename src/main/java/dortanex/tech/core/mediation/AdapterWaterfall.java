package dortanex.tech.core.mediation;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import dortanex.tech.adapters.dortanex.DortanexAdapter;
import dortanex.tech.unfiled.AdapterInitializationListener;
import dortanex.tech.unfiled.AdapterInitializationParameters;
import dortanex.tech.unfiled.MediationAdapter;

/**
 * The adapter waterfall shared by every controller. DortanexAdapter is the one adapter in this
 * SDK, so the waterfall ends when its step fails.
 */
public final class AdapterWaterfall {
    private static AdapterWaterfall instance;

    private final List<MediationAdapter> adapters = new ArrayList<>();

    private AdapterWaterfall() {
        // The only adapter, so 0 is the only valid step index and getAdapter(1) returns null.
        adapters.add(new DortanexAdapter());
    }

    public static synchronized AdapterWaterfall getInstance() {
        if (instance == null) {
            instance = new AdapterWaterfall();
        }
        return instance;
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes change the waterfall.
     */
    public List<MediationAdapter> getAdapters() {
        return adapters;
    }

    /**
     * The adapter of a waterfall step, or null past either end.
     */
    public MediationAdapter getAdapter(int index) {
        if (index < 0 || index >= adapters.size()) {
            return null;
        }
        return adapters.get(index);
    }

    public void initializeAdapter(Activity activity, AdapterInitializationParameters params, int index, AdapterInitializationListener listener) {
        MediationAdapter adapter = getAdapter(index);
        // Past either end nothing is initialized and the listener is never called, so a caller
        // waiting on it gets no answer.
        if (adapter != null) {
            adapter.initialize(activity, params, listener);
        }
    }
}
