/*
 * An enumeration with a single mode, DEFAULT.
 */
package com.apptimize;

public enum EvaluationMode
{
    DEFAULT
}
