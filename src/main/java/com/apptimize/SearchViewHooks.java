/*
 * On API 16 and later, registers one text attribute binding for SearchView with the ViewRegistry.
 * The value is read through a CharSequence-returning SearchView method found by reflection and
 * handled by CharSequenceType. On older API levels nothing is registered.
 */
package com.apptimize;

import android.os.Build;
import android.widget.SearchView;

public class SearchViewHooks {

    public static void registerQueryListener(final ViewRegistry viewRegistry) {
        // Below API 16 the method returns at once, and the reflective method lookup never runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewRegistry.register(AttributeBinding.create(
                    keys[0],
                    ValueType.TEXT,
                    new CharSequenceType(),
                    ReflectionUtils.getMethod(
                            SearchView.class,
                            CharSequence.class,
                            keys[1]
                    )
            ));
        }
    }

    /**
     * Index 0 is the attribute name and index 1 the SearchView method name. Both are decoded once
     * at class initialization.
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
            // The mask cycles with position: index 8 gives 8 % 5 = 3, so the mask is 114.
            switch (index % 5) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 34;
                    break;
                case 2:
                    mask = 20;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 63;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
