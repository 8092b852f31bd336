/*
 * A class that declares nothing but a private constructor, so it has no instances.
 */
package com.apptimize;

/** Marks TaskDispatcher's constructor for its owner. */
final class VariableStoreAccess
{
    private VariableStoreAccess()
    {
    }
}
