/*
 * Reads one boolean preference from the store's preferences for the given context and publishes it
 * through a shared atomic reference, so another thread can collect the result after this task has
 * run.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class BooleanPrefReader implements Runnable {
    final AtomicReference value;
    final Context appContext;
    final String key;
    final boolean defValue;
    final PreferenceStore store;

    BooleanPrefReader(
            PreferenceStore store,
            AtomicReference value,
            Context appContext,
            String key,
            boolean defValue
    ) {
        this.store = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // The boxed result replaces whatever the reference held before.
        value.set(store.getPreferences(appContext).getBoolean(key, defValue));
    }
}
