package com.apptimize;

class PrepareTask implements Runnable
{
    private final EventManager manager;

    private final Observer<?, ?> request;

    private final RequestType pool;

    PrepareTask(EventManager manager, Observer<?, ?> request, RequestType pool)
    {
        this.manager = manager;
        this.request = request;
        this.pool = pool;
    }

    @Override
    public void run()
    {
        if (manager.sessionContext.getBackgroundThread().isCurrentThread())
        {
            EventManager.callDispatchRequest(manager, request, pool);
        }
        else
        {
            manager.listener.post(EventManager.strings[15], request, pool);
        }
    }
}
