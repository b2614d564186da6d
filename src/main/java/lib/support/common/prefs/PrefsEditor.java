/*
 * Writes any Serializable value as a Base64 string of its Java serialization, the form
 * PrefsStore.get reads back. Calls chain, and nothing reaches the file until apply.
 */
package lib.support.common.prefs;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public final class PrefsEditor {
    private final SharedPreferences.Editor editor;

    PrefsEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    /**
     * A value that can't be serialized makes writeObject throw NotSerializableException, an
     * IOException, which is rethrown as IllegalArgumentException naming the key; a null value
     * serializes and is stored.
     */
    public PrefsEditor put(String key, Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // NO_WRAP keeps line breaks out of the string and matches the flag PrefsStore decodes
            // with.
            editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            throw new IllegalArgumentException("not serializable: " + key, e);
        }
        return this;
    }

    public PrefsEditor clear() {
        editor.clear();
        return this;
    }

    /**
     * apply writes in the background and reports no failure to the caller.
     */
    public void apply() {
        editor.apply();
    }
}
