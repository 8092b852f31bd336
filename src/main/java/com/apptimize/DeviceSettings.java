/*
 * Holds one string, reachable only through the static getter and setter; it is null until set.
 */
package com.apptimize;

public class DeviceSettings
{
    private String value;

    static String getValue(DeviceSettings settings)
    {
        return settings.value;
    }

    static void setValue(DeviceSettings settings, String value)
    {
        settings.value = value;
    }
}
