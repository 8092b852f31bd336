/*
 * Keeps only the version of the two values it is built with.
 */
package com.apptimize;

class AppInfo
{
    final String version;

    AppInfo(String description, String version)
    {
        this.version = version;
    }
}
