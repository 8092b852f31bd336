/*
 * Supplies a String from Apptimize.core through the ValueProvider interface, holding
 * Apptimize.lock for the whole read. Its message table is filled once, at class load, by running
 * each constant through decode.
 */
package com.apptimize;

final class ApptimizeStringSupplier implements ValueProvider<String> {

    private static final String[] strings;

    static {
        String[] encoded = { "", "" };
        String[] decodedStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decodedStrings[index] = decode(encoded[index]);
        }
        strings = decodedStrings;
    }

    @Override
    public String get() {
        // The guard check, the null check and the read all sit in one block synchronized on
        // Apptimize.lock, so they form one step for any other code that synchronizes on that lock.
        synchronized (Apptimize.lock) {
            // When a callGuard exists and its log call returns false, the caller gets an empty
            // string instead of null; a null callGuard skips this check.
            if (Apptimize.callGuard != null && !Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[0])) {
                return "";
            }

            // A missing core gives null after a warning, which callers can tell apart from the
            // empty string above.
            if (Apptimize.core == null) {
                ApptimizeLog.warningSystem(Apptimize.TAG, strings[1]);
                return null;
            }

            return Apptimize.core.stringValue();
        }
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decode(String encoded) {
        char[] array = encoded.toCharArray();
        int arrayPosition = 0;
        while (arrayPosition < array.length) {
            int key;
            // The key repeats every five characters: position 7 gives 7 % 5 = 2, so key 52, and
            // position 5 wraps back to key 105.
            switch (arrayPosition % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 24;
                    break;
            }
            array[arrayPosition] = (char)(array[arrayPosition] ^ key);
            arrayPosition++;
        }
        return new String(array).intern();
    }
}
