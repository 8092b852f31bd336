/*
 * Creates a HandlerThread named after the class and starts it before handing it out, so a Handler
 * can use its Looper at once.
 */
package com.apptimize;

import android.os.HandlerThread;

class MessageThread extends HandlerThread
{
    /**
     * Private so every instance comes from obtain and is already started.
     */
    private MessageThread()
    {
        super(MessageThread.class.getSimpleName());
    }

    static MessageThread obtain()
    {
        MessageThread thread = new MessageThread();
        thread.start();
        return thread;
    }
}
