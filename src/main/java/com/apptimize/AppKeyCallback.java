/*
 * Publishes the stored device id through the shared AtomicReference, creating one with
 * DeviceId.getId and staging it when the preferences hold none.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

class AppKeyCallback implements PreferenceEditor
{
    final AtomicReference<String> deviceId;

    AppKeyCallback(AtomicReference<String> deviceId)
    {
        this.deviceId = deviceId;
    }

    @Override
    public void clearAll(SharedPreferences preferences, SharedPreferences.Editor editor)
    {
        String stored = preferences.getString("device_id", null);
        // A new id is only put into the editor; it is saved when the caller commits or applies the
        // edit.
        if (stored == null) {
            stored = DeviceId.getId();
            editor.putString("device_id", stored);
        }
        deviceId.set(stored);
    }
}
