/*
 * A process-wide singleton over one private SharedPreferences file named after the class. Each
 * single-value write opens its own editor and commits at once. requestAppKey instead lets a
 * callback stage many changes in one editor and commits them together, under the instance lock.
 * Boolean reads go through a BooleanPrefReader that leaves its answer in an AtomicReference.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

/** The library's own shared preferences. */
class PreferenceStore
{
    private static final PreferenceStore INSTANCE = new PreferenceStore();

    static PreferenceStore getInstance()
    {
        return INSTANCE;
    }

    SharedPreferences getPreferences(Context context)
    {
        // Android caches SharedPreferences per name, so repeated calls return the same object
        // rather than reopening the file.
        return context.getSharedPreferences(PreferenceStore.class.getName(), Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defValue)
    {
        return getPreferences(context).getString(key, defValue);
    }

    void putString(Context context, String key, String value)
    {
        // commit writes synchronously and blocks the calling thread until the file is saved; its
        // boolean result is discarded.
        getPreferences(context).edit().putString(key, value).commit();
    }

    void putBoolean(Context context, String key, boolean value)
    {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Synchronized so two batches do not interleave on this instance; the single-value writers do
     * not take this lock.
     */
    synchronized void requestAppKey(Context context, AppKeyCallback callback)
    {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The callback gets the same preferences and editor; nothing is saved until the commit
        // below, so all of its changes land together.
        callback.clearAll(preferences, editor);
        editor.commit();
    }

    boolean getBoolean(Context context, String key, boolean defValue)
    {
        AtomicReference value = new AtomicReference();
        // The reader runs inline on this thread, not posted, so it has finished before value.get()
        // is read.
        new BooleanPrefReader(this, value, context, key, defValue).run();
        return (Boolean) value.get();
    }
}
