/*
 * A source of the current time, as a long.
 */
package com.apptimize;

interface Clock
{
    long now();
}
