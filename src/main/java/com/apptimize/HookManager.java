/*
 * Hooks are kept in a static map guarded by the class lock; each list is copy-on-write, so
 * dispatch fetches it under the lock but walks it outside, and a hook added meanwhile does not
 * disturb that walk.
 */
package com.apptimize;

import android.os.Build;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the hooks per method; a hooking runtime calls {@link #dispatch} after a hooked method ran. */
public final class HookManager
{
    private static final Map<Method, List<MethodHook>> hooks = new HashMap<Method, List<MethodHook>>();

    public static synchronized void addListener(Method method, MethodHook hook)
    {
        List<MethodHook> list = hooks.get(method);
        if (list == null)
        {
            list = new CopyOnWriteArrayList<MethodHook>();
            hooks.put(method, list);
        }
        // Duplicates are kept: a hook added twice runs twice.
        list.add(hook);
    }

    public static void dispatch(Method method, Object target, Object... args)
    {
        List<MethodHook> list;
        synchronized (HookManager.class)
        {
            list = hooks.get(method);
        }
        if (list == null)
        {
            return;
        }
        for (MethodHook hook : list)
        {
            // Hooks run in the order added; if one throws, the rest are skipped and the exception
            // reaches dispatch's caller.
            hook.afterCall(method, target, args);
        }
    }

    static boolean isSdkAtLeast24()
    {
        // VERSION_CODES.N is API level 24.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
