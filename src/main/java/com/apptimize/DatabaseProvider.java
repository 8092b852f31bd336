/*
 * SQLite helper at schema version 1, with an events table and a key-value strings table.
 * readString and writeString each open a fresh StorageHolder session over the writable database
 * and always end it.
 */
package com.apptimize;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseProvider extends SQLiteOpenHelper
{
    static final String EVENTS = "events";

    static final String STRINGS = "strings";

    DatabaseProvider(Context context, String fileName)
    {
        super(context, fileName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        // Each event row keeps its sequence apart from the JSON body, and the autoincrement id
        // follows insertion order.
        database.execSQL("CREATE TABLE " + EVENTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, seq INTEGER NOT NULL, body TEXT NOT NULL)");
        database.execSQL("CREATE TABLE " + STRINGS + " (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
    }

    public StorageHolder getStorage()
    {
        return new StorageHolder(getWritableDatabase());
    }

    public String readString(String key)
    {
        SessionStore store = getStorage().beginRead();
        try
        {
            return store.getString(key);
        }
        finally
        {
            // The session ends in finally, so it closes even when the read throws.
            store.end();
        }
    }

    /** Stores the value under the key; a null value removes it. */
    public void writeString(String key, String value)
    {
        BatchStore store = getStorage().beginWrite();
        try
        {
            store.putString(key, value);
            // The write is marked successful only when putString returns normally; end runs either
            // way.
            store.markSuccessful();
        }
        finally
        {
            store.end();
        }
    }
}
