/*
 * A TaskExecutor that runs every task synchronously on the calling thread; the async path and the
 * immediate path behave the same.
 */
package com.apptimize;

/** The endpoints' step in the chain of executors a state passes: it runs the state at once. */
class DeviceInfoProvider implements TaskExecutor
{
    final ServiceEndpoints endpoints;

    DeviceInfoProvider(ServiceEndpoints endpoints)
    {
        this.endpoints = endpoints;
    }

    @Override
    public void executeAsync(ExecutionContext context, Runnable task)
    {
        task.run();
    }

    @Override
    public void executeNow(ExecutionContext context, Runnable task)
    {
        task.run();
    }
}
