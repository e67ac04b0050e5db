// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method name and a parameter count. The Class[] is read only for its length, as the bridge
 * did; the host's own nib actions pass null, which matches the name with any count.
 */
public class NSSelector {
    private final String name;
    private final int count;

    public NSSelector(String name, Class[] parameterTypes) {
        this.name = name;
        this.count = parameterTypes == null ? -1 : parameterTypes.length;
    }

    public String name() { return name; }

    public boolean implementedByObject(Object target) { return target != null && find(target, 1) != null; }

    /** The public method of the target this selector names, preferring wantArgs parameters. */
    private Method find(Object target, int wantArgs) {
        Method best = null;
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            int n = m.getParameterCount();
            if (count >= 0 ? n == count : n <= 1) {
                if (best == null || n == wantArgs) best = m;
            }
        }
        return best;
    }

    /**
     * Calls the method on the target with as many of args as it takes; an argument that does not
     * fit its parameter is passed as null (0 or false for a primitive). Whatever the method
     * throws is thrown on, unchecked.
     */
    public Object invoke(Object target, Object[] args) {
        if (args == null) args = new Object[0];
        Method m = target == null ? null : find(target, args.length);
        if (m == null) {
            throw new IllegalArgumentException("no method " + name + " in "
                    + (target == null ? "null" : target.getClass().getName()));
        }
        Class<?>[] types = m.getParameterTypes();
        Object[] call = new Object[types.length];
        for (int i = 0; i < types.length; i++) call[i] = fit(types[i], i < args.length ? args[i] : null);
        try {
            m.setAccessible(true);
            return m.invoke(target, call);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            throw new RuntimeException(t);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object fit(Class<?> type, Object arg) {
        if (!type.isPrimitive()) return type.isInstance(arg) ? arg : null;
        if (type == boolean.class) return arg instanceof Boolean ? arg : Boolean.FALSE;
        if (type == char.class) return arg instanceof Character ? arg : Character.valueOf((char) 0);
        Number n = arg instanceof Number ? (Number) arg : Integer.valueOf(0);
        if (type == int.class) return n.intValue();
        if (type == long.class) return n.longValue();
        if (type == float.class) return n.floatValue();
        if (type == double.class) return n.doubleValue();
        if (type == short.class) return n.shortValue();
        return n.byteValue();
    }

    public String toString() { return name; }
}
