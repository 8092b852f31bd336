/*
 * Logs a traced call at verbose level as the binding's name joined directly to the method name,
 * with no separator.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class InvocationTracer
{
    private static final String TAG = InvocationTracer.class.getSimpleName();

    static void record(AttributeBinding<?, ?, ?> binding, Method method)
    {
        ApptimizeLog.verboseSystem(TAG, binding.getName() + method.getName());
    }
}
