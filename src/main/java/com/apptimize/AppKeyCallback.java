package com.apptimize;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

class AppKeyCallback implements PreferenceEditor
{
    final AtomicReference<String> appKey;

    AppKeyCallback(AtomicReference<String> appKey)
    {
        this.appKey = appKey;
    }

    @Override
    public void clearAll(SharedPreferences preferences, SharedPreferences.Editor editor)
    {
        String stored = preferences.getString("", null);
        if (stored == null) {
            stored = DeviceId.getId();
            editor.putString("", stored);
        }
        appKey.set(stored);
    }
}
