/*
 * Installs a ProbeHook on one Throwable method and one public Thread method through HookManager,
 * logging a warning for each method that cannot be found. The Throwable method name depends on SDK
 * level: strings[3] at 24 or above, strings[1] below. All names and warnings come from the strings
 * table, which is filled once at class load through decode.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class ReflectionProbe {

    private static final String[] strings;

    static {
        String[] encoded = { "", "", "", "", "" };
        String[] decodedStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decodedStrings[index] = decode(encoded[index]);
        }
        strings = decodedStrings;
    }
    /**
     * simpleName serves as the log tag for both warnings.
     */
    static final String simpleName = ReflectionProbe.class.getSimpleName();

    public static void probe() {
        String methodName = strings[3];
        if (!HookManager.isSdkAtLeast24())
            methodName = strings[1];

        try {
            // getDeclaredMethod finds only methods declared on Throwable itself, of any
            // visibility, while the Thread lookup below uses getMethod, which finds public
            // methods, inherited ones included.
            Method m = Throwable.class.getDeclaredMethod(methodName);
            HookManager.addListener(m, new ProbeHook(null));
        }
        catch (NoSuchMethodException e) {
            ApptimizeLog.warning(simpleName, strings[4]);
        }

        try {
            Method m = Thread.class.getMethod(strings[2]);
            HookManager.addListener(m, new ProbeHook(null));
        }
        catch (NoSuchMethodException e) {
            ApptimizeLog.warning(simpleName, strings[0]);
        }
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decode(String encoded) {
        char[] array = encoded.toCharArray();
        int arrayPosition = 0;
        while (arrayPosition < array.length) {
            int key;
            // Same five-step key cycle: position 9 gives 9 % 5 = 4, so key 19.
            switch (arrayPosition % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 19;
                    break;
            }
            array[arrayPosition] = (char)(array[arrayPosition] ^ key);
            arrayPosition++;
        }
        return new String(array).intern();
    }

    /** Installed to see that hooking works; it has nothing to do when the method runs. */
    private static class ProbeHook implements MethodHook {
        private ProbeHook() {
        }

        /**
         * The marker argument is ignored; this constructor only delegates to the private
         * no-argument one, and probe passes null.
         */
        ProbeHook(Object marker) {
            this();
        }

        @Override
        public void afterCall(Method method, Object target, Object[] args) {
        }
    }
}
