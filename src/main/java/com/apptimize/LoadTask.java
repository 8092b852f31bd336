/*
 * Loads the named item through the dispatcher's owner when run, passing the callback on; owner is
 * read at run time, not at construction.
 */
package com.apptimize;

class LoadTask implements Runnable
{
    final TaskDispatcher dispatcher;
    final String name;
    final LoadCallback callback;

    LoadTask(TaskDispatcher dispatcher, String name, LoadCallback callback)
    {
        this.dispatcher = dispatcher;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        dispatcher.owner.load(name, callback);
    }
}
