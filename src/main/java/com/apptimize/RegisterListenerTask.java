/*
 * Registers an experiments-processed listener while holding the shared Apptimize lock. Unless a
 * call guard exists and rejects the call, the listener goes to the core if one is present, and it
 * is added to the processed-listener list whether or not a core exists.
 */
package com.apptimize;

final class RegisterListenerTask implements Runnable {
    final Apptimize.OnExperimentsProcessedListener listener;

    private static final String logMessage = decode("");
    
    RegisterListenerTask(Apptimize.OnExperimentsProcessedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        synchronized(Apptimize.lock) {                   
            // A rejected guard check returns before either registration, so the listener is
            // neither handed to the core nor stored.
            if(Apptimize.callGuard != null && !Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, logMessage)) {
                return;
            }
            if(Apptimize.core != null) {
                Apptimize.core.addListener(listener);
            }

            Apptimize.processedListeners.add(listener);
        }
    }

    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
