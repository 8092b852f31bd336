/*
 * Each owner class has one bridge, registered by class name in a shared map, so a call arriving
 * from another process can find the bridge by the owner name it carries. Outgoing changes are
 * packed into a Bundle by send; incoming ones are unpacked by receive, posted to the bridge's
 * thread and run by apply through a ReflectiveListener over the bound methods. After the call,
 * apply hashes the owner, which it casts to SnapshotController, and reports a mismatch through
 * Flags.
 */
package com.apptimize;

import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A state kept in step across processes: each change is broadcast through the process messenger's client as the name
 * of the owner's bound method, its arguments and the owner's checksum after the change. A call received from another
 * process runs the bound method on the bridge's thread; then the owner's checksum is compared with the sender's.
 */
class SyncBridge
{
    /** The bridge of each owner class, found by the calls that arrive. */
    static final Map<String, SyncBridge> bridges = Collections.synchronizedMap(new HashMap<String, SyncBridge>());

    /**
     * Bundle keys shared by send and receive; both sides must use the same ones.
     */
    private static final String OWNER = "owner";
    private static final String NAME = "name";
    private static final String CHECKSUM = "checksum";
    private static final String ARGS = "args";

    final Object target;
    final BackgroundThread thread;
    private final Listener calls;
    // set on the bridge's thread while a received call runs: what that call sends is not sent back
    private boolean receiving;

    SyncBridge(Object target, Map<String, Method> methods, BackgroundThread thread)
    {
        this.target = target;
        this.thread = thread;
        this.calls = new ReflectiveListener(target, methods, thread);
        // Keyed by the target's class name, so a second bridge for the same class replaces the
        // first in the map.
        bridges.put(target.getClass().getName(), this);
    }

    /** A method is bound under its name and its number of parameters, so that methods bound under one name differ. */
    static String key(String name, Object[] parameters)
    {
        // For example, a method named update called with two arguments is keyed update2; send and
        // apply both build the key from the argument array, so the call's argument count must
        // match the bound method's parameter count.
        return name + parameters.length;
    }

    void send(String name, long checksum, Object... args)
    {
        ApptimizeCore core = Apptimize.core;
        // Also returns when there is no core or client yet, so changes made before then are never
        // broadcast.
        if (core == null || core.client == null || (receiving && thread.isCurrentThread()))
        {
            return;
        }
        String owner = target.getClass().getName();
        Bundle data = new Bundle();
        // the messenger keeps the last call under this key for the processes that register later
        data.putString("", owner + key(name, args));
        data.putString(OWNER, owner);
        data.putString(NAME, name);
        data.putLong(CHECKSUM, checksum);
        // The arguments travel as a Serializable array, so each argument must be serializable for
        // the Bundle to carry it.
        data.putSerializable(ARGS, args);
        core.client.broadcast(data);
    }

    /** A call that another process sent: it runs on the thread of the owner's bridge. */
    static void receive(final LogTag client, Bundle data)
    {
        // Calls for an owner with no bridge in this process are dropped.
        final SyncBridge bridge = bridges.get(data.getString(OWNER));
        if (bridge == null)
        {
            return;
        }
        final String name = data.getString(NAME);
        final long checksum = data.getLong(CHECKSUM);
        final Object[] args = (Object[]) data.getSerializable(ARGS);
        // Posting runs the bound method on the bridge's thread, which is also where apply sets and
        // checks the receiving flag.
        bridge.thread.post(new Runnable()
        {
            @Override
            public void run()
            {
                bridge.apply(client, name, checksum, args);
            }
        });
    }

    private void apply(LogTag client, String name, long checksum, Object[] args)
    {
        // A call without a name runs nothing but still has its checksum compared.
        if (name != null)
        {
            receiving = true;
            try
            {
                // The key selects the bound method by name and argument count, the same key send
                // built on the other side.
                calls.post(key(name, args), args);
            }
            finally
            {
                // Clearing in finally keeps later local sends from being suppressed when the bound
                // method throws.
                receiving = false;
            }
        }
        // Hashing after the call compares both sides' state after the same change; the cast
        // requires the target to be a SnapshotController.
        long myChecksum = ((SnapshotController) target).computeHash();
        if (myChecksum != checksum)
        {
            // A mismatch is only reported: the local state stays as the call left it.
            Flags.post(LogTag.TAG, new ChecksumMismatchReporter(new ChecksumMessage(client, name, checksum, myChecksum)));
        }
    }
}
