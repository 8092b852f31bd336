/*
 * Collects variant ids in any order and hands out a sorted copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The ids of the variants an evaluation assigned, in ascending order. */
class ChangeTracker
{
    private final List<Long> changes = new ArrayList<Long>();

    static ChangeTracker create()
    {
        return new ChangeTracker();
    }

    void add(long id)
    {
        changes.add(id);
    }

    List<Long> getChanges()
    {
        // Sorting a copy leaves the stored list as it was; duplicates stay, so adding 7, 3, 7
        // gives [3, 7, 7].
        List<Long> sorted = new ArrayList<Long>(changes);
        Collections.sort(sorted);
        return sorted;
    }
}
