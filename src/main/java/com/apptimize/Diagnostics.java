/*
 * Verbose logging helpers under this class's tag; logEvent appends the item's description to the
 * message.
 */
package com.apptimize;

import android.view.View;

final class Diagnostics
{
    private static final String TAG = Diagnostics.class.getSimpleName();

    static void logUpdate(String message, View view)
    {
        ApptimizeLog.verboseSystem(TAG, message);
    }

    static void logEvent(String message, Item item)
    {
        ApptimizeLog.verboseSystem(TAG, message + item.describe());
    }
}
