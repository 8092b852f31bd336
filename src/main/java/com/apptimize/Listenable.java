/*
 * Exposes registration of an activity listener and a check for whether the app is in the
 * foreground.
 */
package com.apptimize;

/** Tells its listeners when the app comes to the foreground and goes to the background. */
public interface Listenable
{
    void addListener(ActivityListener listener);

    boolean isForeground();
}
