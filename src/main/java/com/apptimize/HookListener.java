/*
 * Callback interface for lifecycle hooks, covering a bound method's invocation, init, start,
 * results with a parent and index, stop, pause, resume and destroy.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface HookListener extends Callback
{
    void onInvoke(final AttributeBinding<?, ?, ?> binding, final Method invoked);
    void onInit();
    void onStart();
    void onResult(final Callback parent, final Integer index);
    void onStop();
    void onPause();
    void onResume();
    void onDestroy();
}
