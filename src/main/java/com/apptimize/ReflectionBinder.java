/*
 * Collects methods keyed by SyncBridge.key of name and parameter types, then gives target, map and
 * thread to a new SyncBridge. bind makes each method accessible first so non-public ones can be
 * invoked later; binding the same name and parameter types twice keeps the last method. Calls
 * chain, since bind returns the binder.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Builds a SyncBridge: the owner's methods that a sent call names. */
class ReflectionBinder
{
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    ReflectionBinder(Object target)
    {
        this.target = target;
    }

    ReflectionBinder bind(String name, Method method)
    {
        method.setAccessible(true);
        methods.put(SyncBridge.key(name, method.getParameterTypes()), method);
        return this;
    }

    SyncBridge build(BackgroundThread thread)
    {
        return new SyncBridge(target, methods, thread);
    }
}
