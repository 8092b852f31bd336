/*
 * Runs on the looper passed in, so every messenger call happens on that looper's thread, one
 * message at a time. message.what selects the call; codes it doesn't know go to Handler's default
 * handleMessage, which ignores them.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Hands each request of a client process to the messenger. */
class IncomingHandler extends Handler
{
    /**
     * These codes are shared with the client side: LogTag sends REGISTER, BROADCAST,
     * LEADER_REQUEST and LEADER_RELEASE with them, so any change must hold on both sides.
     */
    static final int REGISTER = 1;
    static final int SYNC = 2;
    static final int BROADCAST = 3;
    static final int LEADER_REQUEST = 4;
    static final int LEADER_RELEASE = 5;
    static final int PAUSE = 6;

    final ProcessMessenger messenger;

    IncomingHandler(ProcessMessenger messenger, Looper looper)
    {
        super(looper);
        this.messenger = messenger;
    }

    @Override
    public void handleMessage(Message message)
    {
        switch (message.what)
        {
            case REGISTER:
                messenger.onClientRegistered(message);
                break;
            case SYNC:
                messenger.onSyncRequest(message);
                break;
            case BROADCAST:
                messenger.onBroadcastData(message);
                break;
            case LEADER_REQUEST:
                messenger.handleLeaderRequest(message);
                break;
            case LEADER_RELEASE:
                messenger.handleLeaderRelease(message);
                break;
            case PAUSE:
                // pauseAll is called without the message, so any data it carries is not used.
                messenger.pauseAll();
                break;
            default:
                super.handleMessage(message);
                break;
        }
    }
}
