/*
 * Holds a Runnable listener and a log tag; NotifyCallback reaches the listener through a task's
 * notifier field.
 */
package com.apptimize;

/** Runs its listener when a notify task runs. */
class Notifier
{
    static final String TAG = Notifier.class.getSimpleName();
    final Runnable listener;

    Notifier(Runnable listener)
    {
        this.listener = listener;
    }
}
