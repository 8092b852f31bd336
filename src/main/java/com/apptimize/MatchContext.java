/*
 * Passed to ConfigSource.matches so a source can resolve an id string to a boxed Integer.
 */
package com.apptimize;

public interface MatchContext
{
    Integer find(String id);
}
