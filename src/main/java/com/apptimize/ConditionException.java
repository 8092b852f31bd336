/*
 * An unchecked exception carrying a message, so callers need not declare it.
 */
package com.apptimize;

public class ConditionException extends RuntimeException
{
    public ConditionException(String message)
    {
        super(message);
    }
}
