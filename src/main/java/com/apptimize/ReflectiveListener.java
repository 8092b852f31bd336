/*
 * Routes named events to reflected methods on a target object, running each call on a given
 * BackgroundThread. The constructor copies the key-to-Method map, makes every method accessible
 * and freezes the copy, so post only has to look up a Method by key and invoke it with the
 * supplied arguments. The lifecycle callbacks do nothing and getDelay returns zero. Reflection
 * failures are logged with messages from a static string table that is built when the class loads.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ReflectiveListener implements Listener {

    private static final String[] lookupStrings;
    private Map<String, Method> methods;
    private Object target;
    private final BackgroundThread thread;

    /**
     * Copying before calling setAccessible and wrapping the copy as unmodifiable means later
     * changes to the caller's map do not reach this listener.
     */
    public ReflectiveListener(Object target, Map<String, Method> methods, BackgroundThread thread) {
        this.target = target;
        this.thread = thread;
        Map<String, Method> m = new HashMap<>(methods);
        for (Method method : m.values()) {
            method.setAccessible(true);
        }
        this.methods = Collections.unmodifiableMap(m);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public void post(final String key, final Object... args) {
        if (thread.isCurrentThread()) {
            invokeMethod(key, args);
            return;
        }
        thread.post(new Runnable() {
            @Override
            public void run() {
                invokeMethod(key, args);
            }
        });
    }

    private void invokeMethod(String key, Object[] args) {
        try {
            methods.get(key).invoke(target, args);
        } catch (IllegalAccessException e) {
            ApptimizeLog.errorWithThrowable(Listener.TAG, lookupStrings[1], e);
        } catch (InvocationTargetException e) {
            ApptimizeLog.errorWithThrowable(Listener.TAG, lookupStrings[0], e);
        }
    }

    // decodes the string table
    static {
        final String[] strings = new String[2];
        int index = 0;
        String string = "";
        int state = -1;
        // Each pass XORs every char with a key that cycles through five values by position modulo
        // 5, then interns the result into the next slot. The loop stops after the second pass
        // fills slot 1.
        while (true) {
            char[] chars = string.toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 113;
                        break;
                    case 1:
                        key = 68;
                        break;
                    case 2:
                        key = 5;
                        break;
                    case 3:
                        key = 7;
                        break;
                    default:
                        key = 121;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            strings[index] = new String(chars).intern();
            if (state == 0) {
                lookupStrings = strings;
                break;
            }
            index = 1;
            string = "";
            state = 0;
        }
    }
}
