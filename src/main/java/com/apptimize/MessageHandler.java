/*
 * Android Handler bound to a given Looper that passes each delivered Message to Flags.post wrapped
 * in a MessageRunnable. callSuperHandleMessage lets that runnable fall back to the default
 * Handler.handleMessage.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler {

    final LogTag owner;

    MessageHandler(LogTag owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(final Message message) {
        Flags.post(LogTag.TAG, new MessageRunnable(this, message));
    }

    // gives other classes access to the default Handler.handleMessage
    static void callSuperHandleMessage(MessageHandler handler, Message message) {
        handler.superHandleMessage(message);
    }

    private void superHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
