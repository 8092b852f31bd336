package com.apptimize;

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
 * storage before a state is applied (through its TaskDispatcher), and the clock evaluations are made at.
 */
class SessionTracker implements Clock
{
    static final String TAG = SessionTracker.class.getSimpleName();
    private static final String LIST_PREFIX = "list.";

    final DatabaseProvider storage;
    final AppContext context;
    final ExecutorService executor;
    final Map<String, Set<String>> loadedVariables = new ConcurrentHashMap<String, Set<String>>();
    final AtomicReference<VariableIndex> variableSource = new AtomicReference<VariableIndex>(new VariableIndex());
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<SessionListener>();
    private final TaskDispatcher dispatcher = new TaskDispatcher(this, null);

    SessionTracker(DatabaseProvider storage, AppContext context, ExecutorService executor)
    {
        this.storage = storage;
        this.context = context;
        this.executor = executor;
    }

    /** The key lists the configuration's variants name in the map. */
    static Set<String> variableNames(ExperimentConfig config, VariableMap map)
    {
        Set<String> names = new HashSet<String>();
        for (VariantEntry variant : config.getVariants())
        {
            names.addAll(map.namesFor(variant.getId()));
        }
        return names;
    }

    /** Keeps only the loaded lists that are still needed. */
    void trackVariables(Set<String> names)
    {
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
        return new HashMap<String, Set<String>>(loadedVariables);
    }

    @Override
    public long now()
    {
        return context.getTimerProvider().getTimestamp();
    }

    /** Loads the named key list from storage; the listeners see one more load in flight until it ends. */
    void load(String name, LoadCallback callback)
    {
        notifyPending(1);
        try
        {
            String stored = storage.readString(LIST_PREFIX + name);
            if (stored == null)
            {
                callback.onLoaded(false);
                return;
            }
            JSONArray array = new JSONArray(stored);
            Set<String> keys = new HashSet<String>();
            for (int i = 0; i < array.length(); i++)
            {
                keys.add(array.getString(i));
            }
            loadedVariables.put(name, Collections.unmodifiableSet(keys));
            callback.onLoaded(true);
        }
        catch (JSONException e)
        {
            context.getEventTracker().trackError(EventType.JSON_ERROR, e);
            callback.onLoaded(false);
        }
        finally
        {
            notifyPending(-1);
        }
    }

    private void notifyPending(int delta)
    {
        for (SessionListener listener : listeners)
        {
            listener.onPendingChanged(delta);
        }
    }
}
