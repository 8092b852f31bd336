/*
 * A PreferenceEditor whose clearAll marks every entry on the given editor for removal; it does not
 * commit the edit itself.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferencesClearer implements PreferenceEditor {
    final PreferenceStore store;

    PreferencesClearer(PreferenceStore store) {
        this.store = store;
    }

    @Override
    public void clearAll(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
