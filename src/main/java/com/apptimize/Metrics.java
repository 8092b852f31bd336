/*
 * Registry of KeyedCollection instances by string key, each created the first time it is asked
 * for.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The keyed collections whose values the processes compare. */
class Metrics
{
    private final Map<String, KeyedCollection> collections = new HashMap<String, KeyedCollection>();

    /**
     * Synchronized so two threads asking for a new key at once get the same collection rather than
     * each creating one; HashMap itself is not thread-safe.
     */
    synchronized KeyedCollection getCollection(String key)
    {
        KeyedCollection collection = collections.get(key);
        if (collection == null)
        {
            collection = new KeyedCollection();
            collections.put(key, collection);
        }
        return collection;
    }
}
