/*
 * Serves as the hub that other processes register with through a Messenger. It records each
 * client's pid and reply channel, relays broadcast data to every client, grants leadership to one
 * process at a time and pauses all clients. The latest broadcast bundle per key and scope is kept
 * and replayed to clients that register later, unless pausing has begun. For each collection key,
 * keyOwners records which pids sent sync requests; notifyChange pushes a new value to the other
 * processes and then clears that record. The maps are plain HashMaps with no locking in this
 * class.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Keeps track of the processes that registered through a messenger and
 * relays messages between them.
 *         </p>
 */
class ProcessMessenger extends ProcessSync {
    private final EventTracker tracker;
    /**
     * Set by pauseAll and cleared nowhere in this class. While it is true, a newly registering
     * client gets a pause message in place of the pending-data replay.
     */
    private boolean paused = false;
    private final Context context;
    static final String TAG = ProcessMessenger.class.getSimpleName();
    private final int myPid;
    private Set<Integer> connectedPids = new HashSet<Integer>();
    /**
     * Every broadcast, replay and pause goes out through this pid-to-reply-Messenger map. Entries
     * are pruned together with connectedPids.
     */
    private Map<Integer, Messenger> replyMessengers = new HashMap<Integer, Messenger>();
    /**
     * Holds the latest bundle per combined key-and-scope string. A later broadcast replaces an
     * entry, and this class never removes one.
     */
    private Map<String, Bundle> pendingData = new HashMap<String, Bundle>();
    private Messenger messenger = null;
    private MessageThread server;
    private final Metrics metrics;
    /**
     * For each collection key, holds the pids that sent sync requests since the last notifyChange
     * for that key.
     */
    private Map<String, Set<Integer>> keyOwners = new HashMap<String, Set<Integer>>();
    /**
     * 0 means no process currently holds leadership.
     */
    private int leaderPid = 0;

    public ProcessMessenger(Metrics metrics, Context context, EventTracker tracker) {
        this.metrics = metrics;
        this.context = context;
        this.tracker = tracker;
        this.myPid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // The Messenger and its looper thread are created on the first call, and later calls
        // return the same Messenger.
        if (messenger == null) {
            server = MessageThread.obtain();
            messenger = new Messenger(new IncomingHandler(this, server.getLooper()));
        }
        return messenger;
    }

    /**
     * A lookup creates and stores an empty set for an unknown key, and the returned set is the
     * live one held in keyOwners.
     */
    private Set<Integer> getPidSet(String key) {
        if (!keyOwners.containsKey(key)) {
            keyOwners.put(key, new HashSet<Integer>());
        }
        return keyOwners.get(key);
    }

    /**
     * Send message with a maximum of 3 attempts.
     */
    private void sendWithRetry(Messenger messenger, Message message) {
        boolean retry = true;
        // A retry happens only for RemoteException subclasses of RemoteErrors.RETRYABLE on API 15
        // and later. Three retryable failures sleep 30 ms each, up to 90 ms in all, and the loop
        // then ends without logging.
        for (int i = 0; retry && i < 3; ++i) {
            try {
                messenger.send(message);
                retry = false;
            } catch (RemoteException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && RemoteErrors.RETRYABLE.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e1) {
                        // Retry without waiting.
                    }
                } else {
                    // A non-retryable failure is logged once, and the message is not sent again.
                    ApptimizeLog.errorSystemWithThrowable(TAG, strings[9], e);
                    retry = false;
                }
            }
        }
    }

    /**
     * When a new process connects with us.
     */
    public void onClientRegistered(Message message) {
        // A new client is registering.
        int newPid = message.getData().getInt(strings[8]);
        // The pid is stored in a Set, so a repeat registration keeps one entry, while put replaces
        // the reply Messenger with the newest one.
        connectedPids.add(newPid);
        replyMessengers.put(newPid, message.replyTo);

        Message resetMessage = Message.obtain();
        // The reset (what 4) always goes first, before either the pause or the replay.
        resetMessage.what = 4;
        sendWithRetry(message.replyTo, resetMessage);
        if (paused) {
            Message pauseMessage = Message.obtain();
            pauseMessage.what = 5;
            sendWithRetry(message.replyTo, pauseMessage);
            return;
        }

        // Replay pending messages.
        for (Map.Entry<String, Bundle> entry : pendingData.entrySet()) {
            Message newMessage = Message.obtain();
            newMessage.what = 2;
            newMessage.setData(entry.getValue());
            sendWithRetry(message.replyTo, newMessage);
        }
    }

    @Override
    public void onSyncRequest(Message message) {
        Bundle data = message.getData();
        String collectionKey = data.getString(strings[6]);
        String itemKey = data.getString(strings[7]);
        long remoteValue = data.getLong(strings[2]);
        Object[] args = (Object[])data.getSerializable(strings[3]);

        KeyedCollection collection = metrics.getCollection(collectionKey);
        int receivedPid = data.getInt(strings[5]);

        // The sender is added before the size check, so the first report after a clear leaves
        // exactly one pid and triggers the comparison. For example, after a clear, pid 1234
        // reports and the set becomes {1234}. If this process itself reports first, no comparison
        // happens for that key until the next clear.
        getPidSet(collectionKey).add(receivedPid);

        if (receivedPid != myPid) {
            long localValue = collection.valueFor(itemKey, args);
            Set<Integer> pidSet = getPidSet(collectionKey);
            if (pidSet.size() == 1&& remoteValue != localValue) {
                // The values are different between the processes.
                getPidSet(collectionKey).add(myPid);
                ApptimizeLog.warning(TAG, String.format(strings[4],
                        itemKey, collectionKey, Arrays.toString(args), remoteValue, localValue));

                tracker.trackWithProperties(EventType.VALUE_MISMATCH, new ValueMismatchReport(this, collectionKey, itemKey, args, remoteValue, localValue));
            }
        }

        collection.getState().update();
    }

    @Override
    public void onBroadcastData(Message message) {
        // Send the message to all the registered processes.
        Message deliverMessage = Message.obtain(message);
        deliverMessage.what = 2;
        // Pruning first keeps the send loop off pids that are no longer running.
        pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> entry : replyMessengers.entrySet()) {
            sendWithRetry(entry.getValue(), Message.obtain(deliverMessage));
        }

        // To prevent missed messages when adding a new process, we keep
        // the most recently added element for each key.
        Bundle bundle = message.getData();
        String scope = bundle.getString(strings[12]);
        String key = bundle.getString(strings[13]);
        // Unique ID combining both values
        key = key + "" + scope;
        pendingData.put(key, bundle);
    }

    /**
     * Grants leadership when no one leads or the requester already leads, and replies with what 3,
     * where arg1 1 means granted and 0 means refused. For example, with no leader a request from
     * pid 500 is granted, and a request from pid 600 is then refused until pid 500 releases.
     */
    final void handleLeaderRequest(Message m) {
        Message leaderResult = Message.obtain();
        leaderResult.what = 3;
        leaderResult.arg1 = 0; // Assume not leader.

        if (leaderPid == m.arg1 || leaderPid == 0) {
            // If the requesting process already is the leader, OR if the
            // leaderPID is 0 (which means no one is currently leader), then
            // the requesting process is allowed to be leader.
            leaderPid = m.arg1;
            // A true value.
            leaderResult.arg1 = 1;
        }

        sendWithRetry(m.replyTo, leaderResult);
    }

    /**
     * Only the current leader can release. A release from any other pid is ignored.
     */
    final void handleLeaderRelease(Message m) {
        if (leaderPid == m.arg1) {
            leaderPid = 0;
        }
    }

    /**
     * A second call sends nothing; clients that register later get their pause from
     * onClientRegistered.
     */
    final void pauseAll() {
        if (!paused) {
            paused = true;
            // Create a pause message.
            Message pauseMessage = Message.obtain();
            pauseMessage.what = 5;
            for (Map.Entry<Integer, Messenger> entry : replyMessengers.entrySet()) {
                sendWithRetry(entry.getValue(), Message.obtain(pauseMessage));
            }
        }
    }

    /**
     * Drops registered pids that are missing from ActivityManager's running process list, removing
     * them from both connectedPids and replyMessengers. If the list is null, it logs a warning and
     * keeps every client.
     */
    private void pruneDeadProcesses() {
        ActivityManager manager = (ActivityManager)context.getSystemService(strings[0]);
        List<ActivityManager.RunningAppProcessInfo> applications = manager.getRunningAppProcesses();
        if (null == applications) {
            ApptimizeLog.warning(TAG, strings[1]);
            return;
        }

        Set<Integer> known = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo info : applications) {
            known.add(info.pid);
        }
        Iterator<Integer> iterator = connectedPids.iterator();
        while (iterator.hasNext()) {
            Integer next = iterator.next();
            if (!known.contains(next)) {
                iterator.remove();
                replyMessengers.remove(next);
            }
        }
    }

    /**
     * True only when pid is the single recorded reporter for this key.
     */
    private boolean isSoleOwner(int pid, String collectionKey) {
        Set<Integer> pidSet = getPidSet(collectionKey);
        return pidSet.size() == 1 && pidSet.contains(pid);
    }

    /**
     * Sends what 1 with the key and value to every registered process except this one and a sole
     * owner of the key. For example, with owners {700} and clients {700, 800, this process}, only
     * 800 is sent the change; with owners {700, 800}, both are sent it.
     */
    @Override
    public void notifyChange(String collectionKey, long value) {
        // Broadcast the message directly with the current value.
        pruneDeadProcesses();

        Bundle bundle = new Bundle();
        bundle.putString(strings[11], collectionKey);
        bundle.putLong(strings[10], value);

        Message broadcastMessage = Message.obtain();
        broadcastMessage.what = 1;
        broadcastMessage.setData(bundle);

        for (Map.Entry<Integer, Messenger> entry : replyMessengers.entrySet()) {
            boolean isLocal = entry.getKey().equals(myPid);

            // Skip our own process and a process that alone owns this key.
            if (!isLocal && !isSoleOwner(entry.getKey(), collectionKey)) {
                sendWithRetry(entry.getValue(), Message.obtain(broadcastMessage));
            }
        }

        // Clear the receipt confirmations.
        getPidSet(collectionKey).clear();
    }

    /**
     * Holds the bundle keys, log texts and system service name that the methods look up by index,
     * decoded once at class load.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // XORs every character with a five-byte repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            char mask;
            switch (index % 5) {
                case 0:
                    mask = 127;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 90;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
