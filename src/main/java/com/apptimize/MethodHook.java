/*
 * Callback contract that receives the reflective Method, its receiver and the argument array.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Told by {@link HookManager} after a hooked method ran on a target with the given arguments. */
public interface MethodHook
{
    void afterCall(Method method, Object target, Object[] args);
}
