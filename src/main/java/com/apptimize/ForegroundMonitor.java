package com.apptimize;

public interface ForegroundMonitor
{
    void addListener(ActivityListener listener);
    boolean isForeground();
}
