/*
 * Reflection helpers for the screen tests: load classes by name, read public fields, and call
 * public methods and constructors picked by name and argument count alone. A Class passed as
 * target means a static member, so reflection gets a null instance.
 */
package com.dorravio.home;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reflection for the screen tests: classes by name, public fields and methods. */
final class Fields {
    private Fields() {
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class fails the test with an AssertionError naming it, not a checked
            // exception.
            throw new AssertionError(name + " is not in the build", e);
        }
    }

    static Object get(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getField(name);
        return f.get(target instanceof Class ? null : target);
    }

    /** Calls the public method of that name and argument count (instance, or static on a Class). */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getMethods()) {
            // The first public method with that name and count wins; overloads with equal counts
            // are not told apart by argument type, and getMethods returns methods in no fixed
            // order.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object make(String className, Object... args) throws Exception {
        for (Constructor<?> k : type(className).getConstructors()) {
            // Likewise the first public constructor with the right count is used.
            if (k.getParameterCount() == args.length) return k.newInstance(args);
        }
        throw new NoSuchMethodException(className);
    }
}
