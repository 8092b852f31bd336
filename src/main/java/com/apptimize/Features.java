package com.apptimize;

public class Features
{
    public static boolean enabled;
}
