/*
 * Wraps one SQLite transaction, begun in the constructor, over two tables: an events table holding
 * each event's JSON body and its sequence number, and a key/value strings table. Callers read and
 * write through the BatchStore methods, then call markSuccessful to keep the changes and end to
 * close the transaction. Event bodies are parsed back into JSONObject on read, and removal matches
 * rows by the sequence number stored beside each body.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

class StorageTransaction implements BatchStore
{
    private static final String TAG = StorageTransaction.class.getSimpleName();

    private final SQLiteDatabase database;

    StorageTransaction(SQLiteDatabase database)
    {
        this.database = database;
        // Every operation on this object runs inside this transaction until end is called, and
        // Android binds SQLite transactions to the calling thread.
        database.beginTransaction();
    }

    @Override
    public void markSuccessful()
    {
        // Without this call, end rolls back every change made since the constructor.
        database.setTransactionSuccessful();
    }

    @Override
    public void end()
    {
        // Commits if markSuccessful was called, else rolls back; it must be called exactly once
        // per instance.
        database.endTransaction();
    }

    @Override
    public String getString(String key)
    {
        try (Cursor cursor = database.query(DatabaseProvider.STRINGS, new String[] {"value"}, "key = ?", new String[] {key}, null, null, null))
        {
            // Only the first matching row is read, and a missing key returns null, the same result
            // as a key deleted by putString with a null value.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public List<JSONObject> getEvents()
    {
        List<JSONObject> events = new ArrayList<>();
        // Rows come back sorted by the id column ascending, and only the body column is fetched.
        try (Cursor cursor = database.query(DatabaseProvider.EVENTS, new String[] {"body"}, null, null, null, null, "id"))
        {
            while (cursor.moveToNext())
            {
                JSONObject event = parse(cursor.getString(0));
                // A body that fails to parse is logged in parse and skipped, so the list can be
                // shorter than getCount.
                if (event != null)
                {
                    events.add(event);
                }
            }
        }
        return events;
    }

    @Override
    public int getCount()
    {
        // Counts every row, including bodies that would not parse; the long from queryNumEntries
        // is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(database, DatabaseProvider.EVENTS);
    }

    @Override
    public JSONObject getLastEvent()
    {
        // Sorting by id descending with a limit of one reads only the row with the highest id; an
        // empty table or an unparseable body gives null.
        try (Cursor cursor = database.query(DatabaseProvider.EVENTS, new String[] {"body"}, null, null, null, null, "id DESC", "1"))
        {
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        }
    }

    @Override
    public void addEvent(JSONObject event)
    {
        ContentValues values = new ContentValues();
        // The sequence number is stored in its own column so removeEvents can match rows by it
        // without parsing bodies.
        values.put("seq", Constants.readSequence(event));
        values.put("body", event.toString());
        database.insert(DatabaseProvider.EVENTS, null, values);
    }

    @Override
    public void removeEvents(List<JSONObject> events)
    {
        for (JSONObject event : events)
        {
            // One delete per event: every row sharing that event's sequence number is removed, and
            // an event whose number matches no row changes nothing.
            database.delete(DatabaseProvider.EVENTS, "seq = ?", new String[] {String.valueOf(Constants.readSequence(event))});
        }
    }

    @Override
    public void putString(String key, String value)
    {
        // A null value deletes the key instead of storing it.
        if (value == null)
        {
            database.delete(DatabaseProvider.STRINGS, "key = ?", new String[] {key});
            return;
        }
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE replaces any row that conflicts with the new one under the table's
        // constraints instead of failing the insert.
        database.insertWithOnConflict(DatabaseProvider.STRINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static JSONObject parse(String body)
    {
        try
        {
            return new JSONObject(body);
        }
        catch (JSONException e)
        {
            ApptimizeLog.errorWithThrowable(TAG, "", e);
            // Returning null lets getEvents skip the row and getLastEvent report no event instead
            // of failing the whole read.
            return null;
        }
    }
}
