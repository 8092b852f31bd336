/*
 * Routes a payload to ExperimentManager according to its runtime type.
 */
package com.apptimize;

/** Hands on the payload of an applied or triggered item: an experiment id takes part, a name is tracked. */
class EventDispatcher
{
    private final ExperimentManager experimentManager;

    EventDispatcher(ExperimentManager experimentManager)
    {
        this.experimentManager = experimentManager;
    }

    void dispatch(Object payload)
    {
        if (payload == null)
        {
            return;
        }
        if (payload instanceof Number)
        {
            // Any Number is accepted: an Integer 42 becomes id 42L, and a Double 3.9 is truncated
            // to 3 by longValue.
            experimentManager.activateExperimentById(((Number) payload).longValue());
        }
        else
        {
            // Any other object is tracked by its toString.
            experimentManager.track(payload.toString());
        }
    }
}
