/*
 * Creates instances by reflection through a class's no-argument constructor, even a private one,
 * and logs and returns null on any failure.
 */
package cn.m4399.operate.support;

import java.lang.reflect.Constructor;

public final class ClassFactory {
    private ClassFactory() {
    }

    /**
     * A new instance made by the class's no-argument constructor, or null if that fails.
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Allows a private constructor to be used.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger.warn("Cannot create %s: %s", clazz, e);
            return null;
        }
    }
}
