/*
 * Map describing a value mismatch: the collection and item keys, the arguments joined into one
 * string by Arrays.toString, and the remote and local values as Longs.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class ValueMismatchReport extends HashMap<String, Object>
{
    final ProcessMessenger owner;

    ValueMismatchReport(ProcessMessenger owner, String collectionKey, String itemKey, Object[] args, long remoteValue, long localValue)
    {
        this.owner = owner;
        put("collection", collectionKey);
        put("item", itemKey);
        put("args", Arrays.toString(args));
        put("remote", remoteValue);
        put("local", localValue);
    }
}
