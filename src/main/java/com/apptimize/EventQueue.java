/*
 * Buffers records in memory and writes them to the database in one transaction. flush runs
 * writeTo, marks the transaction successful, and only then drops the written records through
 * onCommitted; a failed transaction keeps them for the next flush. After stop, new records are
 * ignored.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;

public class EventQueue
{
    private static final String TAG = EventQueue.class.getSimpleName();

    private final DatabaseProvider storageProvider;

    private final List<Constants> queued = new ArrayList<>();

    private int written;

    private boolean stopped;

    private EventQueue(DatabaseProvider storageProvider)
    {
        this.storageProvider = storageProvider;
    }

    public static EventQueue create(DatabaseProvider storageProvider, AppContext context, ExecutorService executor)
    {
        return new EventQueue(storageProvider);
    }

    public synchronized void add(Constants record)
    {
        if (!stopped)
        {
            queued.add(record);
        }
    }

    public synchronized int size()
    {
        return queued.size();
    }

    public synchronized void writeTo(BatchStore store)
    {
        for (Constants record : queued)
        {
            try
            {
                // A record whose JSON fails is logged and skipped here, but it is still counted
                // below, so the commit removes it as well.
                store.addEvent(record.toJson());
            }
            catch (JSONException e)
            {
                ApptimizeLog.errorWithThrowable(TAG, "", e);
            }
        }
        written = queued.size();
    }

    public synchronized void onCommitted()
    {
        // Only the first written records are removed, so anything added between writeTo and
        // onCommitted stays queued.
        queued.subList(0, written).clear();
        written = 0;
    }

    public synchronized void flush()
    {
        if (queued.isEmpty())
        {
            return;
        }
        BatchStore store = storageProvider.getStorage().beginWrite();
        boolean committed = false;
        try
        {
            writeTo(store);
            store.markSuccessful();
            committed = true;
        }
        finally
        {
            store.end();
            if (committed)
            {
                onCommitted();
            }
        }
    }

    public synchronized void stop()
    {
        // Flushing comes first, so the queued records are stored before further adds are refused.
        flush();
        stopped = true;
    }
}
