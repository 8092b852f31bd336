package com.apptimize;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The sending side of a state kept in step across processes: each change is sent as the name of the owner's bound
 * method, its arguments and the owner's checksum after the change. The last call under each name is kept for the
 * peers; a call without a name carries the checksum only.
 */
class SyncBridge
{
    final Object target;
    final Map<String, Method> methods;
    final Object thread;
    private final Map<String, Object[]> lastCalls = new HashMap<String, Object[]>();
    private long checksum;

    SyncBridge(Object target, Map<String, Method> methods, Object thread)
    {
        this.target = target;
        this.methods = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
        this.thread = thread;
    }

    synchronized void send(String name, long checksum, Object... args)
    {
        this.checksum = checksum;
        if (name != null)
        {
            lastCalls.put(name, args);
        }
    }
}
