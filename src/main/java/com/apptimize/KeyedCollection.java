/*
 * Every access to the value map holds the instance lock; SyncState guards its count with its own
 * lock, separate from the collection's.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Values kept per item key and arguments, and a count of the syncs they went through. */
class KeyedCollection
{
    private final Map<String, Long> values = new HashMap<String, Long>();
    private final SyncState state = new SyncState();

    synchronized void put(String itemKey, Object[] args, long value)
    {
        // The key is itemKey followed by Arrays.toString of the arguments: "score" with {1, "a"}
        // gives "score[1, a]", and the Integer 1 and the String "1" give the same key.
        values.put(itemKey + Arrays.toString(args), value);
    }

    synchronized long valueFor(String itemKey, Object[] args)
    {
        Long value = values.get(itemKey + Arrays.toString(args));
        // A missing key yields 0, so a stored 0 and no entry look the same.
        return value == null ? 0L : value;
    }

    SyncState getState()
    {
        return state;
    }

    static class SyncState
    {
        private int syncs;

        synchronized void update()
        {
            syncs++;
        }
    }
}
