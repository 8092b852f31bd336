/*
 * Process-wide executors created when the class loads: four single-thread executors, each running
 * its tasks one at a time in submission order, and two cached pools that start threads on demand
 * and reuse idle ones.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools
{
    public static final ExecutorService common = Executors.newSingleThreadExecutor();

    public static final ExecutorService eventQueuePool = Executors.newSingleThreadExecutor();

    public static final ExecutorService eventManagerPool = Executors.newSingleThreadExecutor();
    public static final ExecutorService single = Executors.newSingleThreadExecutor();
    public static final ExecutorService background = Executors.newCachedThreadPool();
    public static final ExecutorService network = Executors.newCachedThreadPool();
}
