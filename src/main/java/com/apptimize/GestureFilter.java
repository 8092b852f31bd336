/*
 * Declares no methods; implementing it only marks a type.
 */
package com.apptimize;

public interface GestureFilter
{
}
