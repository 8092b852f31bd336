/*
 * A class with only a private constructor and no members, so it can't be instantiated.
 */
package com.apptimize;

final class ActivityMonitorAccess
{
    private ActivityMonitorAccess()
    {
    }
}
