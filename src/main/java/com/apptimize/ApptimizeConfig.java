/*
 * Mutable static settings shared by the whole process; initDefaults replaces defaultConfig with a
 * new SdkConfig2 on every call.
 */
package com.apptimize;

public class ApptimizeConfig
{
    public static boolean debugBuild = false;

    /** The realtime server's URL; null leaves the built-in one. */
    public static String url = null;

    public static boolean debugDefault = false;

    static SdkConfig2 defaultConfig;

    public static boolean disabled = false;

    static void initDefaults()
    {
        defaultConfig = new SdkConfig2();
    }
}
