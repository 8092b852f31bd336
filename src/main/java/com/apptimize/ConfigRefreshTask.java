/*
 * Runnable that starts a configuration refresh under the shared Apptimize lock. It logs and does
 * nothing when the SDK is not initialized or has no configuration, and it starts a refresh only
 * when none is already marked pending.
 */
package com.apptimize;

final class ConfigRefreshTask implements Runnable {

    private static final String logTag = decode("");

    @Override
    public void run() {
        // Holding Apptimize.lock makes the pending check and the setting of the flag one step, so
        // two tasks running at once cannot both start a refresh.
        synchronized (Apptimize.lock) {
            if (!Apptimize.initialized || Apptimize.configuration == null) {
                ApptimizeLog.info(Apptimize.TAG, logTag);
                return;
            }

            // Start a refresh only when none is pending yet.
            if (!Apptimize.configuration.isRefreshPending()) {
                // The flag is set before refreshConfig runs, and this task never clears it.
                Apptimize.configuration.setRefreshPending(true);

                Apptimize.refreshConfig();
            }
        }
    }

    // Removes the XOR masking from a string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, so index 7 takes the case 2 value.
            switch (i % 5) {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 110;
                    break;
                case 2:
                    mask = 48;
                    break;
                case 3:
                    mask = 112;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
