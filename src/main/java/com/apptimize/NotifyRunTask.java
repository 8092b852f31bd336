/*
 * Captures an experiment and whether its enrolment is new, and forwards both to the manager's
 * invokeRunListener when run, so the call can be posted to another thread with its arguments
 * fixed.
 */
package com.apptimize;

class NotifyRunTask implements Runnable
{
    final ExperimentManager owner;
    final VariantEntry experiment;
    final boolean newEnrollment;

    NotifyRunTask(ExperimentManager owner, VariantEntry experiment, boolean newEnrollment)
    {
        this.owner = owner;
        this.experiment = experiment;
        this.newEnrollment = newEnrollment;
    }

    @Override
    public void run()
    {
        owner.invokeRunListener(experiment, newEnrollment);
    }
}
