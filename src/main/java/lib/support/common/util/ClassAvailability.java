/*
 * Class.forName also runs the class's static initialiser, and catching Throwable makes a linkage
 * error count as missing too.
 */
package lib.support.common.util;

/**
 * Tells whether an ad platform's SDK class is on the class path.
 */
public final class ClassAvailability {
    private ClassAvailability() {
    }

    public static boolean isClassMissing(String className) {
        try {
            Class.forName(className);
            return false;
        } catch (Throwable e) {
            return true;
        }
    }
}
