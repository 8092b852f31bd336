/*
 * Returns the given device settings as they are, without reading the context.
 */
package com.apptimize;

import android.content.Context;

class SettingsResolver
{
    static DeviceSettings resolve(Context context, DeviceSettings settings)
    {
        return settings;
    }
}
