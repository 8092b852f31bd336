package com.apptimize;

public class Flags
{
    public static boolean active;
}
