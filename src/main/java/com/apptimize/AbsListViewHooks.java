/*
 * Registers one boolean attribute binding for AbsListView with a ViewRegistry. The value is read
 * through a boolean-returning AbsListView method found by reflection, and both the attribute name
 * and the method name come from the keys array.
 */
package com.apptimize;

import android.widget.AbsListView;

public class AbsListViewHooks {

    public static void registerAbsListListener(final ViewRegistry viewRegistry) {
        viewRegistry.register(AttributeBinding.create(
                keys[0],
                ValueType.BOOLEAN,
                Types.of(Boolean.class),
                ReflectionUtils.getMethod(
                        AbsListView.class,
                        boolean.class,
                        keys[1]
                )
        ));
    }

    /**
     * Index 0 is the attribute name and index 1 the AbsListView method name. Both are decoded once
     * when the class initializes, so they are ready before registerAbsListListener can run.
     */
    private static final String[] keys = {
            decode(""),
            decode("")
    };

    // XORs every character with a five-byte repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            char mask;
            // The mask cycles with position: index 7 gives 7 % 5 = 2, so the mask is 125.
            switch (index % 5) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 3;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
