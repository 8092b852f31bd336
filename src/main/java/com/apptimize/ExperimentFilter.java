/*
 * Keeps the last accepted list in one field guarded by the instance lock.
 */
package com.apptimize;

import java.util.List;

/** Lets a list of experiments through when it is not the one applied last. */
class ExperimentFilter
{
    private List<?> applied;

    synchronized boolean shouldApply(List<?> experiments)
    {
        // Compared by identity, not equals: the same list object twice is blocked, while an equal
        // list built anew passes.
        if (experiments == applied)
        {
            return false;
        }
        applied = experiments;
        return true;
    }
}
