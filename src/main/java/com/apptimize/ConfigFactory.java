/*
 * Each call to builder returns a new ConfigRequest.
 */
package com.apptimize;

class ConfigFactory
{
    static ConfigRequest builder()
    {
        return new ConfigRequest();
    }
}
