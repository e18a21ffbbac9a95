package dortanex.tech.analytics.domain.usecases;

import android.content.SharedPreferences;

import java.util.Map;

import data.EventStore;

/**
 * Lists the stored events by key.
 */
public final class EventKeysReader {
    final EventStore store;

    public EventKeysReader(EventStore store) {
        this.store = store;
    }

    /**
     * Returns every entry of the given preferences, keyed as EventStore.save stored them.
     */
    public Map<String, ?> read(SharedPreferences preferences) {
        return store.readAll(preferences);
    }
}
