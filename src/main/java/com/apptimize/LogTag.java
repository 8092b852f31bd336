/*
 * Every outgoing message carries this client's own messenger as replyTo, so the server's replies
 * reach MessageHandler on the shared MessageThread looper, not the caller's thread. Received
 * broadcasts and changed values are kept in a list and a map guarded by the instance lock, and
 * registration empties them. The leader flag is set and cleared through the StatusListener calls,
 * and going to the background sends a release only if the flag was set.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client side of the process messenger: it registers, sends requests and handles the replies. It asks to be the
 * leader while the app is in the foreground and gives it up in the background.
 */
class LogTag implements ActivityListener, StatusListener
{
    static final String TAG = LogTag.class.getSimpleName();
    // When true, the cases of MessageRunnable fall through.
    static boolean flag = false;

    final Context context;
    final EventTracker eventDispatcher;
    StatusListener statusListener;
    boolean disabled = false;
    private boolean leader = false;
    /**
     * Every broadcast received, this client's own included, in arrival order.
     */
    final List<Bundle> received = new ArrayList<Bundle>();
    /**
     * The latest value per name changed in other processes; a repeated name keeps only its last
     * value.
     */
    final Map<String, Long> changes = new HashMap<String, Long>();
    private final Messenger server;
    private final Messenger messenger;

    LogTag(Context context, EventTracker eventDispatcher, Messenger server)
    {
        this.context = context;
        this.eventDispatcher = eventDispatcher;
        this.server = server;
        // Replies are handled on the MessageThread looper, one at a time.
        this.messenger = new Messenger(new MessageHandler(this, MessageThread.obtain().getLooper()));
        // The client is its own status listener until another is assigned.
        this.statusListener = this;
    }

    Messenger getMessenger()
    {
        return messenger;
    }

    void register()
    {
        Message message = Message.obtain(null, IncomingHandler.REGISTER);
        Bundle data = new Bundle();
        data.putInt("", Process.myPid());
        message.setData(data);
        send(message);
    }

    void broadcast(Bundle data)
    {
        Message message = Message.obtain(null, IncomingHandler.BROADCAST);
        message.setData(data);
        send(message);
    }

    void requestLeader()
    {
        // The pid travels in arg1 here, not in a bundle as in register.
        send(Message.obtain(null, IncomingHandler.LEADER_REQUEST, Process.myPid(), 0));
    }

    void releaseLeader()
    {
        send(Message.obtain(null, IncomingHandler.LEADER_RELEASE, Process.myPid(), 0));
    }

    private void send(Message message)
    {
        // Set on every message; handleBroadcast relies on it to spot this client's own broadcasts.
        message.replyTo = messenger;
        try
        {
            server.send(message);
        }
        catch (RemoteException e)
        {
            // A failed send is only logged and nothing is resent.
            ApptimizeLog.errorSystemWithThrowable(TAG, "", e);
        }
    }

    /** A value changed in another process. */
    void handleValueChanged(Message message)
    {
        Bundle data = message.getData();
        // Only the write is locked; reading the bundle touches no shared state.
        synchronized (this)
        {
            changes.put(data.getString(""), data.getLong(""));
        }
    }

    /** Data that a process broadcast: a sync call that another client sent runs here too. */
    synchronized void handleBroadcast(Message message)
    {
        received.add(message.getData());
        // A broadcast whose replyTo is this client's own messenger is stored but not passed to
        // SyncBridge; all others are replayed through it.
        if (!messenger.equals(message.replyTo))
        {
            SyncBridge.receive(this, message.getData());
        }
    }

    /** Registered: what was received before is dropped, the data replayed next replaces it. */
    synchronized void handleRegistered()
    {
        received.clear();
        changes.clear();
    }

    @Override
    public void onActivityEvent(Activity activity)
    {
        // Sent on every activity event, whether or not leadership is already held.
        requestLeader();
    }

    @Override
    public void onEvent()
    {
        boolean held;
        synchronized (this)
        {
            // The flag is read and cleared in one locked step and the release is sent outside the
            // lock, so two background events send at most one release.
            held = leader;
            leader = false;
        }
        if (held)
        {
            releaseLeader();
        }
    }

    @Override
    public synchronized void onSet()
    {
        // Marks leadership held; only onEvent sends a release for it.
        leader = true;
    }

    @Override
    public synchronized void onCleared()
    {
        // Drops the flag without sending a release, so a following background event sends nothing.
        leader = false;
    }
}
