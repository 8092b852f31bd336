/*
 * Registers three ProgressBar attribute bindings with a ViewRegistry. Each binding pairs an
 * attribute name from the strings table with a value type, a converter and a ProgressBar method
 * found by reflection that takes the matching primitive parameter. The first two take int values
 * through a NumberConverter, and the third takes a boolean through Types.of(Boolean.class).
 */
package com.apptimize;

import android.widget.ProgressBar;

public class ProgressBarAttributes {
    /**
     * Filled once by the static block below, before register can read it.
     */
    private static final String[] strings;

    static {
        String[] s = new String[]{"", "", "", "", "", ""};
        // Unmask the stored literals with a repeating five-value XOR key
        for (int n = 0; n < s.length; n++) {
            char[] chars = s[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 115;
                        break;
                    case 1:
                        mask = 32;
                        break;
                    case 2:
                        mask = 76;
                        break;
                    case 3:
                        mask = 90;
                        break;
                    default:
                        mask = 58;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            s[n] = new String(chars).intern();
        }
        strings = s;
    }

    public static void register(ViewRegistry registry) {
        // Attribute names and method names are separate entries, and the index pairs 1 with 0, 3
        // with 5, and 4 with 2 tie each attribute to its method.
        registry.register(AttributeBinding.create(strings[1], ValueType.INTEGER, new NumberConverter(),
                ReflectionUtils.getMethod(ProgressBar.class, int.class, strings[0])));
        registry.register(AttributeBinding.create(strings[3], ValueType.INTEGER, new NumberConverter(),
                ReflectionUtils.getMethod(ProgressBar.class, int.class, strings[5])));
        registry.register(AttributeBinding.create(strings[4], ValueType.BOOLEAN,
                Types.of(Boolean.class), ReflectionUtils.getMethod(ProgressBar.class, boolean.class, strings[2])));
    }
}
