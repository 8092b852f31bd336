package com.apptimize;

import java.util.List;

public class Features
{
    public static boolean enabled;
    public static boolean invokeTracing;

    public List<Component> path;
    public List<Item> items;
}
