/*
 * ComponentTree and ConfigCallback implement it to refresh views and to resend variable values.
 */
package com.apptimize;

/** Told when ExperimentManager has applied a new state. */
public interface ChangeListener
{
    void notifyChanged();
}
