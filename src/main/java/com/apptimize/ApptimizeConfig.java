package com.apptimize;

public class ApptimizeConfig
{
    public static boolean debugBuild = false;
}
