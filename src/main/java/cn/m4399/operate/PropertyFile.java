package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * A .properties file whose keys and values are stored encoded.
 */
public class PropertyFile {
    private static final String EXTENSION = ".properties";
    private Properties properties;
    private String fileName;

    private PropertyFile() {
    }

    /**
     * Open property file in the app's directory.
     *
     * @param name A .properties file.
     * @return The wrapper of properties.
     */
    public static PropertyFile open(String name) {
        // Opened in the settings directory; ".properties" is added when the name lacks it.
        PropertyFile property = new PropertyFile();
        if (!name.endsWith(EXTENSION)) {
            name += EXTENSION;
        }

        File file = new File(AppContext.settings().dir(), name);
        // When the file is not usable, properties and fileName stay null, so every get returns its
        // default and puts and commit do nothing.
        if (FileUtils.isUsable(file)) {
            property.properties = load(file);
            property.fileName = name;
        }

        return property;
    }

    /**
     * Load prop's object from a specific file.
     *
     * @param file A .properties file.
     * @return The prop's object.
     */
    private static Properties load(File file) {
        FileInputStream inStream = null;
        Properties properties = new Properties();

        try {
            inStream = new FileInputStream(file);
            // A load error is only printed; the caller gets the entries read so far, possibly
            // none.
            properties.load(inStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != inStream) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return properties;
    }

    /**
     * Writes the Hashtable entries into the file, if it exists.
     *
     * @param file       The file needed to write.
     * @param properties The properties needed to write into the file.
     */
    private void save(File file, Properties properties) {
        FileOutputStream stream = null;
        try {
            // The file is never created here; an absent file is left as it is and nothing is
            // written.
            if (file.exists()) {
                stream = new FileOutputStream(file);
                properties.store(stream, "");
                stream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != stream) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean isLoaded() {
        // Also checks that the file still exists, so puts stop once it is deleted after opening.
        return properties != null
                && !TextUtils.isEmpty(fileName)
                && new File(AppContext.settings().dir(), fileName).exists();
    }

    /**
     * Set the value for the key, replacing any previous value.
     *
     * @param key The key to be added to.
     * @param v   The associated value.
     * @return The instance of [PropertyFile].
     */
    public PropertyFile putValue(String key, Object v) {
        if (isLoaded()) {
            // Keys and values are both encoded; the value is stored as String.valueOf, so null is
            // stored as the text "null".
            properties.put(Preferences.encodeKey(key), Preferences.encodeKey(String.valueOf(v)));
        }

        return this;
    }

    /**
     * Returns the value associated with key.
     *
     * @param key The hash key to retrieve.
     * @param v   The default value.
     * @return The value associated with key/default lookup. Boolean.
     */
    public Boolean getBoolean(String key, Boolean v) {
        if (isLoaded() && properties.containsKey(Preferences.encodeKey(key))) {
            String val = Preferences.decodeKey(properties.getProperty(Preferences.encodeKey(key)));
            // Any text other than "true", ignoring case, reads as false, not as the default.
            return Boolean.parseBoolean(val);
        } else {
            return v;
        }
    }

    /**
     * Returns the value associated with key.
     *
     * @param key The hash key to retrieve.
     * @param v   The default value.
     * @return The value associated with key/default lookup. Float.
     */
    public Float getFloat(String key, Float v) {
        if (isLoaded() && properties.containsKey(Preferences.encodeKey(key))) {
            String val = Preferences.decodeKey(properties.getProperty(Preferences.encodeKey(key)));
            try {
                // A value that does not parse returns the default instead of throwing.
                return Float.parseFloat(val);
            } catch (NumberFormatException ex) {
                return v;
            }
        } else {
            return v;
        }
    }

    /**
     * Returns the value associated with key.
     *
     * @param key The hash key to retrieve.
     * @param v   The default value.
     * @return The value associated with key/default lookup. Int.
     */
    public Integer getInt(String key, Integer v) {
        if (isLoaded() && properties.containsKey(Preferences.encodeKey(key))) {
            String val = Preferences.decodeKey(properties.getProperty(Preferences.encodeKey(key)));
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException ex) {
                return v;
            }
        } else {
            return v;
        }
    }

    /**
     * Returns the value associated with key.
     *
     * @param key The hash key to retrieve.
     * @param v   The default value.
     * @return The value associated with key/default lookup. Long.
     */
    public Long getLong(String key, Long v) {
        if (isLoaded() && properties.containsKey(Preferences.encodeKey(key))) {
            String val = Preferences.decodeKey(properties.getProperty(Preferences.encodeKey(key)));
            try {
                return Long.parseLong(val);
            } catch (NumberFormatException ex) {
                return v;
            }
        } else {
            return v;
        }
    }

    /**
     * Returns the value associated with key.
     *
     * @param key The hash key to retrieve.
     * @param v   The default value.
     * @return The value associated with key/default lookup. String.
     */
    public String getString(String key, String v) {
        if (isLoaded() && properties.containsKey(Preferences.encodeKey(key))) {
            return Preferences.decodeKey(properties.getProperty(Preferences.encodeKey(key)));
        } else {
            return v;
        }
    }

    /**
     * Commit the changes to the file.
     */
    public void commit() {
        // Does nothing when open found no usable file.
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        File file = new File(AppContext.settings().dir(), fileName);
        if (FileUtils.isUsable(file)) {
            save(file, properties);
        }
    }
}
