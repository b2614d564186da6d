/*
 * Saves one model object to preferences and loads it back by reflection. fieldsOf picks the public
 * fields that are neither static nor final and have type String, int, long or boolean. save writes
 * them as JSON under one key, and load copies the matching keys onto a new instance. Saving again
 * replaces the previous user.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ClassFactory;
import cn.m4399.operate.support.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The signed-in user saved on the device, so the SDK can sign the player in again on its next run:
 * the public fields of the model, kept as JSON in the SDK's preferences.
 */
public class UserStorage {
    private static final String KEY_USER = "saved_user";

    /**
     * A new model filled from the saved one; an empty model when none is saved.
     */
    public static <T> T load(Class<T> type) {
        T model = ClassFactory.newInstance(type);
        String saved = Preferences.getString(KEY_USER, "");
        // When no model can be made, or nothing is saved, the caller gets the bare model, or null.
        if (model == null || saved.isEmpty()) {
            return model;
        }
        try {
            JSONObject json = new JSONObject(saved);
            for (Field field : fieldsOf(type)) {
                if (json.has(field.getName())) {
                    // A value that can't be set stops the loop: fields set before it stay, and the
                    // rest keep their defaults.
                    field.set(model, json.get(field.getName()));
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return model;
    }

    public static void save(Object model) {
        try {
            JSONObject json = new JSONObject();
            for (Field field : fieldsOf(model.getClass())) {
                // org.json drops a key whose value is null, so a null String is not saved, and
                // load leaves that field at its default.
                json.put(field.getName(), field.get(model));
            }
            Preferences.putString2(KEY_USER, json.toString());
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Forgets the saved user.
     */
    public void clear() {
        Preferences.delete(KEY_USER);
    }

    /**
     * The fields that are saved: public, neither static nor final, of a plain type.
     */
    private static List<Field> fieldsOf(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            Class<?> t = field.getType();
            if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                    && (t == String.class || t == int.class || t == long.class || t == boolean.class)) {
                fields.add(field);
            }
        }
        return fields;
    }
}
