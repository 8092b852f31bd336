/*
 * A component with start, stop and pause steps, a delay, and post for named calls with arguments.
 */
package com.apptimize;

public interface Listener
{
    String TAG = Listener.class.getSimpleName();

    void onStart();

    void onStop();

    void onPause();

    long getDelay();

    void post(String name, Object... args);
}
