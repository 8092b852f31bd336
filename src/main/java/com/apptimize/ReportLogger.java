/*
 * A completion callback that writes one info log entry, taking its tag and message from a
 * two-entry table of masked strings decoded when the class loads.
 */
package com.apptimize;

public class ReportLogger implements CompletionCallback {
    private static final String[] strings = { decode(""), decode("") };
    /**
     * This public static flag starts false, and onComplete logs without checking it.
     */
    public static boolean loggingEnabled = false;

    @Override
    public void onComplete() {
        // strings[0] is the log tag and strings[1] is the message.
        ApptimizeLog.info(strings[0], strings[1]);
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        // The key is chosen by position modulo 5, so index 5 reuses the first key, 5, and running
        // the pass twice gives back the input.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
