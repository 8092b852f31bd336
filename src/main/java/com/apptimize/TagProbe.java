/*
 * Holds an EventTracker; invoke returns its target as is, whatever the name.
 */
package com.apptimize;

class TagProbe
{
    private final EventTracker tracker;

    TagProbe(EventTracker tracker, Object unused)
    {
        this.tracker = tracker;
    }

    Object invoke(Object target, String name)
    {
        return target;
    }
}
