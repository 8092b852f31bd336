/*
 * Keeps loaded key lists in a concurrent map by name, and trackVariables prunes that map to the
 * names still needed. Each load raises the listeners' pending count by one before any work. It
 * lowers the count only after the callback has run inside runOnMain, so the count stays raised for
 * the whole load, fetch included. The class also serves as the clock, reading timestamps from the
 * context's timer provider.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The session's side of evaluating a configuration: the named key lists its variants are targeted with, loaded from
 * storage, or fetched and stored where storage has none, before a state is applied (through its TaskDispatcher), and
 * the clock evaluations are made at.
 */
class SessionTracker implements Clock
{
    static final String TAG = SessionTracker.class.getSimpleName();
    /**
     * Prefixed to a list's name to form its storage key, so a list named abc is kept under
     * list.abc.
     */
    private static final String LIST_PREFIX = "list.";

    final DatabaseProvider storage;
    final AppContext context;
    final InstallCallback apiClient;
    final ActivityController activityController;
    final ExecutorService executor;
    /**
     * A concurrent map, so that puts from loads and fetch callbacks and the retainAll in
     * trackVariables can run on different threads.
     */
    final Map<String, Set<String>> loadedVariables = new ConcurrentHashMap<String, Set<String>>();
    final AtomicReference<VariableIndex> variableSource = new AtomicReference<VariableIndex>(new VariableIndex());
    /**
     * Copy-on-write, so notifyPending can iterate while addListener adds a listener.
     */
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<SessionListener>();
    private final TaskDispatcher dispatcher = new TaskDispatcher(this, null);

    SessionTracker(DatabaseProvider storage, AppContext context, InstallCallback apiClient,
            ActivityController activityController, ExecutorService executor)
    {
        this.storage = storage;
        this.context = context;
        this.apiClient = apiClient;
        this.activityController = activityController;
        this.executor = executor;
    }

    /** The key lists the configuration's variants name in the map. */
    static Set<String> variableNames(ExperimentConfig config, VariableMap map)
    {
        Set<String> names = new HashSet<String>();
        for (VariantEntry variant : config.getVariants())
        {
            // A key list named by several variants is kept once, since the names go into a set.
            names.addAll(map.namesFor(variant.getId()));
        }
        return names;
    }

    /** Keeps only the loaded lists that are still needed. */
    void trackVariables(Set<String> names)
    {
        // retainAll on the key-set view removes those entries from the map itself; names not yet
        // loaded are not added.
        loadedVariables.keySet().retainAll(names);
    }

    void addListener(SessionListener listener)
    {
        listeners.add(listener);
    }

    Clock getClock()
    {
        return this;
    }

    TaskExecutor getExecutor()
    {
        return dispatcher;
    }

    Map<String, Set<String>> getEventNames()
    {
        // A copy of the map, so callers iterating it don't see later loads or pruning; the sets
        // inside are the shared unmodifiable ones.
        return new HashMap<String, Set<String>>(loadedVariables);
    }

    @Override
    public long now()
    {
        return context.getTimerProvider().getTimestamp();
    }

    /**
     * Loads the named key list from storage, or else fetches and stores it; the listeners see one more load in flight
     * until it is handed on through the activity controller.
     */
    void load(String name, LoadCallback callback)
    {
        // Raised first, so that every path below, the fetch included, ends in a handOn that lowers
        // the count again.
        notifyPending(1);
        String stored = storage.readString(LIST_PREFIX + name);
        if (stored == null)
        {
            // The outcome arrives in KeysCallback, and each of its four outcomes calls handOn,
            // which keeps the count balanced.
            apiClient.fetchKeys(name, new KeysCallback(name, callback));
            return;
        }
        try
        {
            JSONArray array = new JSONArray(stored);
            Set<String> keys = new HashSet<String>();
            for (int i = 0; i < array.length(); i++)
            {
                keys.add(array.getString(i));
            }
            loadedVariables.put(name, Collections.unmodifiableSet(keys));
            handOn(callback, true);
        }
        catch (JSONException e)
        {
            context.getEventTracker().trackError(EventType.JSON_ERROR, e);
            // Unparseable stored text is handed on as a failed load and left in storage as it is;
            // loadedVariables keeps whatever it held for the name.
            handOn(callback, false);
        }
    }

    private void handOn(final LoadCallback callback, final boolean success)
    {
        activityController.runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                // The decrement sits in finally, so a callback that throws still lowers the
                // pending count.
                try
                {
                    callback.onLoaded(success);
                }
                finally
                {
                    notifyPending(-1);
                }
            }
        });
    }

    /** Stores a fetched key list and hands on the load's outcome. */
    private class KeysCallback implements InstallCallback.Callback<Set<String>>
    {
        private final String name;
        private final LoadCallback callback;

        KeysCallback(String name, LoadCallback callback)
        {
            this.name = name;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Set<String> keys, HttpURLConnection connection)
        {
            // The list is stored first, so a later load finds it in storage instead of fetching it
            // again.
            storage.writeString(LIST_PREFIX + name, new JSONArray(keys).toString());
            // A fresh copy, so later changes to the set passed in don't reach the map.
            loadedVariables.put(name, Collections.unmodifiableSet(new HashSet<String>(keys)));
            handOn(callback, true);
        }

        @Override
        public void onNotModified()
        {
            // Not-modified counts as a failed load here: nothing is stored or put in the map.
            handOn(callback, false);
        }

        @Override
        public void onCancelled()
        {
            handOn(callback, false);
        }

        @Override
        public void onFailure()
        {
            handOn(callback, false);
        }
    }

    private void notifyPending(int delta)
    {
        // This runs on the calling thread: the loading thread for +1, and inside the runnable
        // given to runOnMain for -1.
        for (SessionListener listener : listeners)
        {
            listener.onPendingChanged(delta);
        }
    }
}
