/*
 * A single mutable int shared across the process through a public static field.
 */
package com.apptimize;

public class StateFlags
{
    public static int value;
}
