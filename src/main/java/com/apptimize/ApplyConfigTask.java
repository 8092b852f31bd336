/*
 * Carries the arguments of one ExperimentManager.applyConfig call so it can run later as a
 * Runnable.
 */
package com.apptimize;

/** After the pending state is applied: applies the configuration, then runs the reload's callback. */
class ApplyConfigTask implements Runnable
{
    final ExperimentManager owner;
    final boolean attributesChanged;
    final Snapshot configState;
    final Runnable callback;

    ApplyConfigTask(ExperimentManager owner, boolean attributesChanged, Snapshot configState, Runnable callback)
    {
        this.owner = owner;
        this.attributesChanged = attributesChanged;
        this.configState = configState;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // applyConfig runs first so the callback sees the applied configuration; if it throws, the
        // callback is skipped.
        owner.applyConfig(attributesChanged, configState);
        callback.run();
    }
}
