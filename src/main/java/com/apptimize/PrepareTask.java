/*
 * Hands a built request to the event manager for dispatch. When already on the session's
 * background thread it dispatches directly; any other thread posts the request and its RequestType
 * to the manager's listener instead. Both paths carry the same request and type.
 */
package com.apptimize;

class PrepareTask implements Runnable
{
    private final EventManager manager;

    private final Observer<?, ?> request;

    private final RequestType requestType;

    PrepareTask(EventManager manager, Observer<?, ?> request, RequestType requestType)
    {
        this.manager = manager;
        this.request = request;
        this.requestType = requestType;
    }

    @Override
    public void run()
    {
        // Dispatch happens inline only on the background thread itself.
        if (manager.sessionContext.getBackgroundThread().isCurrentThread())
        {
            EventManager.callDispatchRequest(manager, request, requestType);
        }
        else
        {
            manager.listener.post(EventManager.strings[15], request, requestType);
        }
    }
}
