/*
 * Two enum constants, PRIMARY and SECONDARY, with no fields or behaviour of their own.
 */
package com.apptimize;

public enum StorageNames
{
    PRIMARY,
    SECONDARY
}
