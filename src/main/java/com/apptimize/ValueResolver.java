/*
 * Looks up a value by key; implementations decide what an unknown key gives.
 */
package com.apptimize;

public interface ValueResolver
{
    Object resolve(String key);
}
