/*
 * Collects name-to-method bindings for one target and builds a ReflectiveListener from them with
 * the given background thread.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ListenerBuilder
{
    private final Object target;

    private final Map<String, Method> methods = new HashMap<>();

    public ListenerBuilder(Object target)
    {
        this.target = target;
    }

    public ListenerBuilder bind(String name, Method method)
    {
        // Binding a name again replaces its earlier method.
        methods.put(name, method);
        return this;
    }

    public Listener build(BackgroundThread thread)
    {
        // Passes the builder's own map, not a copy.
        return new ReflectiveListener(target, methods, thread);
    }
}
