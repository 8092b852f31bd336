/*
 * Groups handlers by storage key. start reads each key once and gives the stored text to every
 * handler of that key. requestSync asks every handler for text and writes it under its key. Every
 * method locks the scheduler, and shutdown stops only later syncs, not loading.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps SnapshotManager's state in storage: each key's handlers load it at start and save it on each sync. */
class SnapshotScheduler
{
    static final String MAIN_HANDLER_KEY = "snapshot";
    static final String SECONDARY_HANDLER_KEY = "snapshot_version";

    interface Handler
    {
        void load(String stored);

        String save();
    }

    final SnapshotManager manager;
    final DatabaseProvider storage;
    final AppContext context;
    /**
     * A LinkedHashMap, so keys load and save in the order they were first registered.
     */
    private final Map<String, List<Handler>> handlers = new LinkedHashMap<String, List<Handler>>();
    private boolean stopped;

    SnapshotScheduler(SnapshotManager manager, DatabaseProvider storage, AppContext context)
    {
        this.manager = manager;
        this.storage = storage;
        this.context = context;
    }

    synchronized void addHandler(String key, Handler handler)
    {
        List<Handler> list = handlers.get(key);
        if (list == null)
        {
            list = new ArrayList<Handler>();
            handlers.put(key, list);
        }
        list.add(handler);
    }

    synchronized void start()
    {
        for (Map.Entry<String, List<Handler>> entry : handlers.entrySet())
        {
            String stored = storage.readString(entry.getKey());
            if (stored == null)
            {
                // A key that was never stored is skipped, leaving its handlers' state as it was.
                continue;
            }
            for (Handler handler : entry.getValue())
            {
                handler.load(stored);
            }
        }
    }

    synchronized void requestSync()
    {
        if (stopped)
        {
            return;
        }
        for (Map.Entry<String, List<Handler>> entry : handlers.entrySet())
        {
            for (Handler handler : entry.getValue())
            {
                String value = handler.save();
                // A null from save leaves the stored value untouched; when one key has several
                // handlers, the last non-null value written wins.
                if (value != null)
                {
                    storage.writeString(entry.getKey(), value);
                }
            }
        }
    }

    synchronized void shutdown()
    {
        // Once this is set, requestSync returns at once for the rest of the scheduler's life;
        // start still runs.
        stopped = true;
    }
}
