// Stand-in for the Nativo SDK (net.nativo.sdk.ntvutils.ReflectionUtil), which no registry serves
// here. Only the members the app calls.
package net.nativo.sdk.ntvutils;

import java.lang.reflect.Field;

public class ReflectionUtil {

    /** The field of that name declared by the object's class or a superclass; null if none. */
    public static Field getFieldByName(String name, Object object) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        return null;
    }
}
