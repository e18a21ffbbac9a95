package data;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import repository.StoreHandler;

/**
 * Keeps unsent event bodies in the event preferences, one random key per event.
 */
public final class EventStore implements StoreHandler {

    /**
     * Each call makes a fresh random key, so saving the same body twice stores two entries.
     */
    public void save(SharedPreferences preferences, JSONObject event) {
        preferences.edit().putString(UUID.randomUUID().toString(), event.toString()).apply();
    }

    public Map<String, ?> readAll(SharedPreferences preferences) {
        return preferences.getAll();
    }

    /**
     * Null when the key is gone or its value is not an event body.
     */
    public JSONObject load(SharedPreferences preferences, String key) {
        // A value that is not a String yields null, the same as a missing key, instead of a
        // ClassCastException.
        Object value = preferences.getAll().get(key);
        if (!(value instanceof String)) {
            return null;
        }
        try {
            return new JSONObject((String) value);
        } catch (JSONException e) {
            return null;
        }
    }

    public void remove(SharedPreferences preferences, String key) {
        preferences.edit().remove(key).apply();
    }
}
