/*
 * Abstract hub surface: it exposes a Messenger for the other processes, handles sync requests and
 * data broadcasts arriving as Messages, and announces a new long value for a named collection.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/** The process that the others register with: it syncs their values and relays their data. */
abstract class ProcessSync
{
    public abstract Messenger getMessenger();

    public abstract void onSyncRequest(Message message);

    public abstract void onBroadcastData(Message message);

    public abstract void notifyChange(String collectionKey, long value);
}
