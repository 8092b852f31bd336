/*
 * Implementations get the current preferences to read from and an editor to stage their changes
 * into.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** An edit made to the library's preferences inside one editor. */
interface PreferenceEditor
{
    void clearAll(SharedPreferences preferences, SharedPreferences.Editor editor);
}
