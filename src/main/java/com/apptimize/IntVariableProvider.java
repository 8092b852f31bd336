/*
 * Returns an integer variable's value for the given name while holding the shared Apptimize lock.
 * It falls back to the default when a call guard exists and rejects the call, or when the lookup
 * returns null. A null lookup also tracks a VARIABLE_NOT_FOUND event.
 */
package com.apptimize;

final class IntVariableProvider implements ValueProvider<Integer> {
    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    private static final String logMessage = decode("");
    
    IntVariableProvider(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }
    
    @Override
    public Integer get() {
        // Holding the global lock keeps the guard check, the lookup and the event tracking in one
        // step with respect to other tasks that take the same lock.
        synchronized(Apptimize.lock) {
            if(Apptimize.callGuard != null && !Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, logMessage)) {
                return defaultValue;
            }

            // The default is also put into the variable descriptor, yet a null result still goes
            // through the explicit fallback below.
            Integer value = Apptimize.getValue(ApptimizeVar.createInteger(varName, defaultValue), options);
            if (value == null) {
                Apptimize.sdkHost.getEventTracker().track(EventType.VARIABLE_NOT_FOUND);
                return defaultValue;
            }

            return value;
        }
    }

    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
