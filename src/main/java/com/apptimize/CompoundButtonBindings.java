/*
 * Builds a two-entry string table once, when the class loads. Each character is XORed with a key
 * chosen by its position modulo 5. Both entries are then used to register one boolean attribute
 * binding for CompoundButton with a ViewRegistry.
 */
package com.apptimize;

import android.widget.CompoundButton;

public class CompoundButtonBindings {
    private static final String[] strings;

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        // The keys repeat every five characters, so positions 0 and 5 of a string are both XORed
        // with 31, and positions 1 and 6 with 47.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 31;
                        break;
                    case 1:
                        key = 47;
                        break;
                    case 2:
                        key = 50;
                        break;
                    case 3:
                        key = 118;
                        break;
                    default:
                        key = 66;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning lets equal results share one String instance.
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Entry 0 is the binding's first argument. Entry 1 is the name passed to
     * ReflectionUtils.getMethod together with CompoundButton and boolean. Both are ready here
     * because static initialisation finishes before any static method runs.
     */
    public static void registerCheckedBinding(ViewRegistry registry) {
        registry.register(AttributeBinding.create(strings[0], ValueType.BOOLEAN, Types.of(Boolean.class), ReflectionUtils.getMethod(CompoundButton.class, boolean.class, strings[1])));
    }
}
