/*
 * Keeps an in-memory Snapshot of experiment assignments and pending changes with a version number,
 * and does its work on a background thread. The constructor registers handlers with a
 * SnapshotScheduler, binds named methods by reflection into an event sender and a request sender,
 * then starts the scheduler. deleteItem, recordValue and recordAggregate change assignments, bump
 * the version and send a hash of the serialized snapshot. applySnapshot accepts only server
 * snapshots with a newer version. State access is synchronized on the instance, and close sets a
 * flag that makes the apply, delete and record methods return early.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class SnapshotManager implements SnapshotController {
    static final String TAG = SnapshotManager.class.getSimpleName();

    /**
     * Filled once by the static initializer; callers use fixed indices into it, so entry order
     * matters.
     */
    private static final String[] STRINGS;

    static {
        // messages and event names are stored XOR-encoded
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            STRINGS[n] = decode(encoded[n]);
        }
    }

    /**
     * XORs each character with a key chosen by its position modulo 5, cycling through five keys;
     * for example, position 7 gives 7 % 5 = 2, so key 64. The result is interned, so equal results
     * share one instance.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    private final SnapshotScheduler scheduler;
    private Listener requestSender;
    private SyncBridge eventSender;
    /**
     * Set under the instance lock in close and checked first by the mutating methods, so they do
     * nothing after close.
     */
    private volatile boolean stopped = false;

    private AppContext context;

    Snapshot snapshot = new Snapshot();
    /**
     * -1 means no server snapshot has been accepted yet; because applySnapshot rejects negative
     * versions, the first accepted server version is at least 0.
     */
    long lastVersion = -1L;


    public SnapshotManager(DatabaseProvider databaseProvider, final AppContext context) {
        this.context = context;

        this.scheduler = new SnapshotScheduler(this, databaseProvider, context);

        scheduler.addHandler(SnapshotScheduler.MAIN_HANDLER_KEY, new ContextHandler(this, context));

        scheduler.addHandler(SnapshotScheduler.SECONDARY_HANDLER_KEY, new SnapshotHandler(this));

        scheduler.addHandler(SnapshotScheduler.MAIN_HANDLER_KEY, new ContextSyncHandler(this, context));

        // If a method lookup throws, the error is logged and construction continues, and any
        // sender not yet built stays null; eventSender is built first, so its failure also leaves
        // requestSender null.
        try {
            eventSender = new ReflectionBinder(this)
                    .bind(STRINGS[0], SnapshotManager.class.getDeclaredMethod("deleteItem", long.class))
                    .bind(STRINGS[3], SnapshotManager.class.getDeclaredMethod("recordValue", String.class, Double.TYPE))
                    .bind(STRINGS[1], SnapshotManager.class.getDeclaredMethod("recordAggregate", String.class, Double.TYPE))
                    .build(context.getBackgroundThread());

            this.requestSender = new ListenerBuilder(this)
                    .bind(STRINGS[2], SnapshotManager.class.getDeclaredMethod("applyMap", Map.class))
                    .build(context.getBackgroundThread());
        }
        catch (NoSuchMethodException e) {
            ApptimizeLog.errorSystemWithThrowable(TAG, STRINGS[4], e);
        }

        start();
    }

    @Override
    public long computeHash() {
        long result = 0;

        try {
            result = CryptoUtil.checksumValue(JsonUtils.toMap(snapshot.serialize()));
        }
        catch (JSONException e) {
            ApptimizeLog.errorWithThrowable(TAG, STRINGS[14], e);
            context.getEventTracker().trackError(EventType.JSON_ERROR, e);
        }

        return result;
    }

    @Override
    public void start() {
        scheduler.start();
    }

    @Override
    public void stop() {
        // Only callable on the background thread; checkThread performs that check before a sync is
        // requested.
        context.getBackgroundThread().checkThread();

        scheduler.requestSync();
    }

    @Override
    public void flush() {
        context.getBackgroundThread().checkThread();

        // Sends the current hash with a null event name.
        eventSender.send(null, computeHash());
    }

    public synchronized void close() {
        stopped = true;
        scheduler.shutdown();
    }

    protected synchronized Snapshot getSnapshot() {
        return snapshot;
    }

    protected synchronized long getLastVersion() {
        return lastVersion;
    }

    /**
     * only snapshot events that have versions bigger than the current one are processed
     */
    protected synchronized void applySnapshot(Snapshot serverSnapshot) {
        if (stopped) {
            return;
        }

        context.getBackgroundThread().checkThread();

        if (serverSnapshot.getVersion() < 0) {
            throw new IllegalStateException(STRINGS[19]);
        }

        if (serverSnapshot.getVersion() < lastVersion) {
            ApptimizeLog.errorSystem(TAG, STRINGS[18]); //discarding obsolete snapshot
            return;
        }

        if (serverSnapshot.getVersion() == lastVersion) {
            ApptimizeLog.warning(TAG, STRINGS[20]);
            return;
        }

        lastVersion = serverSnapshot.getVersion();

        //keep only the local changes whose experiments the server snapshot does not report
        Set<Long> remoteExpKeys = new HashSet<>();
        for (ExperimentAssignment remoteExp : serverSnapshot.getChanges()) {
            remoteExpKeys.add(remoteExp.experiment.getId());
        }

        boolean newExperiments = false;
        List<ExperimentAssignment> recordedChanges = new ArrayList<ExperimentAssignment>();

        // Local changes whose experiment id the server also reports are dropped and flag
        // newExperiments; the rest keep their order.
        for (ExperimentAssignment localExp : snapshot.getChanges()) {
            if (remoteExpKeys.contains(localExp.experiment.getId())) {
                newExperiments = true;
            }
            else {
                recordedChanges.add(localExp);
            }
        }

        // When local and server versions match, the version rises only if some changes remain:
        // local v3 with changes [A, B] and server reporting A gives [B] at v4, while server
        // reporting A and B gives [] at v3. When the versions differ, it always rises by one.
        if (newExperiments) {
            if (snapshot.getVersion() == serverSnapshot.getVersion()) {
                if (!recordedChanges.equals(snapshot.getChanges())) {
                    //bump the version to reflect changes
                    long newVersion = snapshot.getVersion();
                    if (!recordedChanges.isEmpty()) {
                        newVersion++; //only if changed bump version
                    }
                    snapshot = new Snapshot(snapshot.getExperiments(), recordedChanges, newVersion);
                }
            }
            else {
                snapshot = new Snapshot(snapshot.getExperiments(), recordedChanges, snapshot.getVersion() + 1);
            }
        }

        // Sends the hash even when the local snapshot was left unchanged.
        eventSender.send(null, computeHash());
    }

    protected synchronized void deleteItem(long id) {
        // Records the id before the stopped check, so tracking happens even after close.
        Tracker.recordId(STRINGS[5], id);

        if (stopped) {
            return;
        }

        ExperimentAssignment assignment = snapshot.getExperiments().get(id);
        Tracker.recordItem(STRINGS[7], assignment);

        // An unknown id returns without bumping the version or sending anything.
        if (assignment == null) {
            return;
        }

        assignment.applyAudience();
        bumpVersion();

        eventSender.send(STRINGS[6], computeHash(), id);
    }

    /**
     * Adds the value to the audience of every assignment and then bumps the version once, even
     * when there are no assignments.
     */
    protected synchronized void recordValue(String name, double value) {
        if (stopped) {
            return;
        }


        for (ExperimentAssignment assignment : snapshot.getExperiments().values()) {
            ApptimizeLog.verboseSystem(TAG, STRINGS[16] + assignment.experiment.getName() + STRINGS[17]);
            assignment.audience.addValue(name, value);
        }

        bumpVersion();

        eventSender.send(STRINGS[15], computeHash(), name, value);
    }

    /**
     * Same flow as recordValue, but it calls addAggregate and sends a different event name.
     */
    protected synchronized void recordAggregate(String name, double value) {
        if (stopped) {
            return;
        }

        for (ExperimentAssignment assignment : snapshot.getExperiments().values()) {
            ApptimizeLog.verboseSystem(TAG, STRINGS[11] + assignment.experiment.getName() + STRINGS[10]);
            assignment.audience.addAggregate(name, value);
        }

        bumpVersion();

        eventSender.send(STRINGS[12], computeHash(), name, value);
    }

    /**
     * Keeps the same experiments and changes and raises only the version; callers already hold the
     * lock, which Java lets them take again.
     */
    private synchronized void bumpVersion() {
        //bump snapshot version
        snapshot = new Snapshot(snapshot.getExperiments(), snapshot.getChanges(), snapshot.getVersion() + 1);
    }

    /**
     * A null argument keeps the current experiments or changes. Off the background thread, the
     * update goes through applyMap; on it, the snapshot is replaced with version + 1 and a sync is
     * requested.
     */
    protected synchronized void updateSnapshot(Map<Long, ExperimentAssignment> experimentInfos, List<ExperimentAssignment> changes) {
        if (experimentInfos == null) {
            experimentInfos = snapshot.getExperiments();
        }

        if (changes == null) {
            changes = snapshot.getChanges();
        }

        if (!context.getBackgroundThread().isCurrentThread()) {
            //off the background thread: serialize the update and hand it over to the background thread
            try {
                // The -1 version is never used, because applyMap passes on only the experiments
                // and changes, and the background branch derives the new version from the current
                // snapshot.
                applyMap(JsonUtils.toMap(new Snapshot(experimentInfos, changes, -1).serialize()));
            }
            catch (JSONException e) {
                ApptimizeLog.warning(TAG, STRINGS[13]);
                context.getEventTracker().trackError(EventType.JSON_ERROR, e);
            }
        }
        else {
            //on the background thread: replace the snapshot and bump its version
            long newVersion = snapshot.getVersion() + 1;

            snapshot = new Snapshot(experimentInfos, changes, newVersion);

            if (context.getBackgroundThread().isCurrentThread()) {
                scheduler.requestSync();
            }
        }
    }

    /**
     * Applies a serialized snapshot on the background thread, or posts it there when called from another thread.
     */
    private synchronized void applyMap(Map<String, Object> snapshot) {
        if (context.getBackgroundThread().isCurrentThread()) {
            try {
                Snapshot state = Snapshot.deserialize(JsonUtils.toJsonObject(snapshot), context);

                updateSnapshot(state.getExperiments(), state.getChanges());

                return;
            }
            catch (JSONException e) {
                ApptimizeLog.warning(TAG, STRINGS[8]);
                context.getEventTracker().trackError(EventType.JSON_ERROR, e);
                return;
            }
        }

        requestSender.post(STRINGS[9], snapshot);
    }
}
