/*
 * Hands out read and write handles on one SQLite database; a read on a closed database gets a
 * NullStorage handle instead.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

public class StorageHolder
{
    private final SQLiteDatabase database;

    StorageHolder(SQLiteDatabase database)
    {
        this.database = database;
    }

    public SessionStore beginRead()
    {
        if (!database.isOpen())
        {
            return new NullStorage(this);
        }
        return new StorageTransaction(database);
    }

    public BatchStore beginWrite()
    {
        return new StorageTransaction(database);
    }
}
