/*
 * lookup gives a class's simple name and lookupName its binary name, e.g. "Entry" versus
 * "java.util.Map$Entry".
 */
package com.apptimize;

class MethodLookup
{
    static String lookup(Class<?> type)
    {
        return type.getSimpleName();
    }

    static String lookupName(Class<?> type)
    {
        return type.getName();
    }
}
