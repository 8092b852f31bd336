/*
 * Applies one attribute assignment when run. A null name only logs a warning. Otherwise, under
 * Apptimize.lock, it checks the call guard and then hands the pair to the live core if one exists,
 * or queues it in pendingAttributes. Holding the lock across the check and the write makes the
 * choice between core and pending list one step.
 */
package com.apptimize;

import android.util.Log;

final class SetAttributeTask implements Runnable {
    private static final String[] strings;

    static {
        String[] s = new String[]{"", ""};
        // Unmask the stored literals with a repeating five-value XOR key
        for (int n = 0; n < s.length; n++) {
            char[] chars = s[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 103;
                        break;
                    case 1:
                        mask = 48;
                        break;
                    case 2:
                        mask = 10;
                        break;
                    case 3:
                        mask = 59;
                        break;
                    default:
                        mask = 126;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            s[n] = new String(chars).intern();
        }
        strings = s;
    }

    final String attributeName;
    final Object value;

    SetAttributeTask(String attributeName, Object value) {
        this.attributeName = attributeName;
        this.value = value;
    }

    @Override
    public void run() {

        // A null name is rejected before the lock is taken, and nothing is stored.
        if (attributeName == null) {
            Log.w(Apptimize.TAG, strings[0]);
        } else {
            synchronized (Apptimize.lock) {
                // A non-null guard whose log call returns false ends the task with nothing
                // applied, while a null guard lets it go on.
                if (Apptimize.callGuard != null && !Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE,
                        Apptimize.TAG, strings[1])) {
                    return;
                }

                if (Apptimize.core != null) {
                    Apptimize.core.setAttribute(attributeName, value);
                } else {
                    // Without a core the value waits in pendingAttributes instead of being
                    // dropped.
                    Apptimize.pendingAttributes.put(attributeName, value);
                }
            }
        }
    }
}
