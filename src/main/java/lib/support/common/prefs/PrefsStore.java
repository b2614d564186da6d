/*
 * Reads the values that PrefsEditor writes. Each key holds a Base64 string of a Java-serialized
 * object, which is decoded and deserialized again on every get. Nothing is cached, so each read
 * pays that cost, and edit returns a PrefsEditor on the same file.
 */
package lib.support.common.prefs;

import android.content.SharedPreferences;
import android.util.Base64;

import com.elvatix.adunion.core.SDKConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * A named preferences file of the SDK's application context; values are Serializable objects.
 */
public final class PrefsStore {
    private final SharedPreferences preferences;

    private PrefsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PrefsStore get(String name) {
        // Mode 0 is MODE_PRIVATE; each call makes a new wrapper over the SharedPreferences that
        // Android keeps per file name.
        return new PrefsStore(SDKConfiguration.getApplicationContext().getSharedPreferences(name, 0));
    }

    /**
     * The stored value, or def when the key is missing or its value can't be read back.
     */
    public Object get(String key, Object def) {
        String stored = preferences.getString(key, null);
        // Only a missing key returns def here; a stored null deserializes to null and is returned
        // as null, not def.
        if (stored == null) {
            return def;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Bad Base64, a plain string that was never serialized, or a class that has changed or
            // is gone all fall back to def instead of throwing.
            return def;
        }
    }

    public PrefsEditor edit() {
        return new PrefsEditor(preferences.edit());
    }
}
