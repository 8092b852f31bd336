/*
 * Opens the SQLite-backed storage file for a named store and fails at once if it can't be opened.
 */
package com.apptimize;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

import android.content.Context;
import android.database.sqlite.SQLiteException;

public class StorageFactory
{
    public static DatabaseProvider open(Context context, StorageNames name, ExecutorService executor) throws SdkException
    {
        // The file name comes from the enum constant's name lower-cased with Locale.ROOT, so a
        // constant X gives storage_x.db whatever the device locale.
        DatabaseProvider provider = new DatabaseProvider(context, "storage_" + name.name().toLowerCase(Locale.ROOT) + ".db");
        try
        {
            // Opened for writing here, so that an SQLite failure surfaces now as SdkException
            // instead of on first use.
            provider.getWritableDatabase();
        }
        catch (SQLiteException e)
        {
            throw new SdkException(e.getMessage());
        }
        return provider;
    }
}
