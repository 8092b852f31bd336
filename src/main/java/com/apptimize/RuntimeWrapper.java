/*
 * Unchecked exception that carries only a message.
 */
package com.apptimize;

public class RuntimeWrapper extends RuntimeException
{
    public RuntimeWrapper(String message)
    {
        super(message);
    }
}
