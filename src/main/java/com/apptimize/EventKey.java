/*
 * Event kinds whose keys are their one-letter names: e gives the key "e" and the prefix "e.".
 */
package com.apptimize;

public enum EventKey
{
    e,
    j,
    k,
    m,
    n;

    public String getKey()
    {
        return name();
    }

    /** The prefix that marks this kind in a recorded value's name. */
    public String getV3Prefix()
    {
        return name() + '.';
    }
}
