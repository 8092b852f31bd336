/*
 * Tracks a named event with a numeric value while holding the shared Apptimize lock. It stops
 * early when a call guard rejects the call, when no core exists, or when the name is null, and
 * logs a warning in the last two cases. Otherwise the core records the event.
 */
package com.apptimize;

final class TrackEventTask implements Runnable {
    final String eventName;
    final double value;

    /**
     * These are decoded at class load. Entry 0 is the guard's log text, entry 1 is the null-name
     * warning, and entry 2 is the missing-core warning.
     */
    private static final String[] messages = {
    		decode(""),
    		decode(""),
    		decode("")
    		};

    
    
    TrackEventTask(String eventName, double value) {
        this.eventName = eventName;
        this.value = value;
    }
    
    @Override
    public void run() {
        synchronized(Apptimize.lock) {            
            if(Apptimize.callGuard != null && !Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[0])) {
                return;
            }
            // The core check comes before the name check, so a null name with no core logs only
            // the missing-core warning.
            if (Apptimize.core == null) {
                ApptimizeLog.warningSystem(Apptimize.TAG, messages[2]);
                return;
            }
            if (eventName == null) {
                ApptimizeLog.warningSystem(Apptimize.TAG, messages[1]);
                return;
            }

            Apptimize.core.track(eventName, value);
        }
    }

    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
