/*
 * Computes the device identifier once per class load, as a name-based UUID over the build
 * fingerprint, model and board, so equal builds give equal identifiers.
 */
package com.apptimize;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A stable identifier of this device, derived from its build. */
final class DeviceId
{
    private static final String ID = UUID.nameUUIDFromBytes((Build.FINGERPRINT + Build.MODEL + Build.BOARD).getBytes(StandardCharsets.UTF_8)).toString();

    private DeviceId()
    {
    }

    static String getId()
    {
        return ID;
    }
}
