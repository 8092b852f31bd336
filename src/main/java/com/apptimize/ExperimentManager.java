/*
 * Coordinates an experiment runtime: it keeps a set of participant ids restored from the config
 * store, merges attribute changes, and hands snapshots, ids and an AudienceQuery to the
 * StateSyncManager, whose callbacks (ApplyConfigTask, SyncCallback, ReloadRunnable) bring results
 * back into applyConfig and handleConfigUpdate. Tracking methods record counts or values in the
 * snapshot manager, send them through the event manager, tell export sinks, and ask the syncer to
 * upload. Nearly all state changes run under this instance's lock and return early once shutdown
 * is set. Listener callbacks go to ThreadPools.background or a single-thread executor so user code
 * never runs while the lock is held. The constructor builds the sync manager and restores
 * participant ids before its first reload, because reload needs both.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lock order matters for callers: methods that notify sinks or run listeners either do it before
 * taking this lock or after leaving it, except trackValue, trackMetric and notifyRun, which do it
 * while holding the lock.
 */
public class ExperimentManager implements EventTracker.Sink {
    static final String TAG = ExperimentManager.class.getSimpleName();
    // Encoded string table; each entry is decoded once when the class loads.
    private static final String[] STRINGS;

    static {
        // Indexes used in this class run up to 57, the last entry, so the table length must stay
        // in step with every STRINGS[n] lookup.
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // The decoded table is index-for-index parallel to the encoded one.
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    final Syncer syncer;
    final EventManager eventManager;
    /**
     * Copy-on-write lists let notify tasks iterate on background threads while other threads add
     * or remove listeners without any lock.
     */
    List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    final boolean sdkEnabled;
    private final StateHolder configStore;
    private final UploadClient uploadClient;
    private final SnapshotManager snapshotManager;
    private final ExperimentTracker booleanAttributes;
    private final ConfigStore attributeManager;
    private final SessionTracker sessionTracker;
    private final Snapshotter snapshotter;
    private final Attributes attributeStore;
    private final String appKey;
    private final Context appContext;
    private final Executor executor;
    private final boolean usesRealtimeMode;
    /**
     * Ids activated since the last handleConfigUpdate; the add() result gates the one-time
     * deleteItem, sendTimestamp and scheduleUpload per id per config.
     */
    private final Set<Long> activatedIds = new HashSet<Long>();
    private final StateSyncManager syncManager;
    /**
     * The ids passed to each state computation and written back by persistConfig;
     * getParticipantIds reads the sync manager's ids instead, which can differ from this set.
     */
    private final Set<Long> participantIds;
    private final TimerProvider timerProvider;
    /**
     * Volatile so the unlocked early-return checks in the track methods see a shutdown that was
     * set under the lock.
     */
    volatile boolean shutdown;
    private Apptimize.OnExperimentRunListener runListener;
    private Listener trackingProxy;
    /**
     * Touched only on the background thread (see updatePendingCount), so it needs no lock.
     */
    private int pendingCount = 0;
    private List<ExportSink> eventSinks = new CopyOnWriteArrayList<ExportSink>();
    /**
     * Both stay null unless initReflection finds the class; notifyCrossPlatform checks both before
     * use.
     */
    private Method remoteSetMethod = null;
    private Method remoteNamesMethod = null;

    private ServiceEndpoints deviceInfo;
    private AppContext sdkSettings;

    public ExperimentManager(StateHolder configStore, EventManager eventManager, UploadClient uploadClient,
                             SnapshotManager snapshotManager, ConfigStore attributeManager, ExperimentTracker booleanAttributes, SessionTracker sessionTracker,
                             Snapshotter snapshotter, Apptimize.OnExperimentRunListener runListener, List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                             Attributes attributeStore, String applicationVersion, String appKey,
                             Map<String, Object> userAttributes, Map<String, Object> screenData, DatabaseProvider secureDatabaseProvider,
                             DatabaseProvider unsecureDatabaseProvider, TaskExecutor taskExecutor, Syncer syncer,
                             Context context, AppContext sdkSettings,
                             ServiceEndpoints deviceInfo,
                             boolean sdkEnabled, boolean usesRealtimeMode) {
        this.timerProvider = sdkSettings.getTimerProvider();
        this.configStore = configStore;
        this.eventManager = eventManager;
        this.uploadClient = uploadClient;
        this.snapshotManager = snapshotManager;
        this.attributeManager = attributeManager;
        this.booleanAttributes = booleanAttributes;
        this.sessionTracker = sessionTracker;
        this.snapshotter = snapshotter;
        this.attributeStore = attributeStore;
        this.appKey = appKey;
        this.syncer = syncer;
        this.appContext = context;
        this.sdkSettings = sdkSettings;

        this.runListener = runListener;
        // A null listener list is accepted and leaves only the empty copy-on-write list.
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.sdkEnabled = sdkEnabled;

        this.deviceInfo = deviceInfo;
        this.usesRealtimeMode = usesRealtimeMode;
        // One thread, so run-listener tasks and async events run in the order they were submitted.
        executor = new Executor(ThreadPools.single);
        // Resolved before anything below can trigger notifyCrossPlatform.
        initReflection();

        try {
            // Binds a name to updatePendingCount so a post through trackingProxy calls it back on
            // the background thread; if the method lookup fails, the error is logged and
            // trackingProxy is left unset.
            trackingProxy = new ListenerBuilder(this)
                    .bind(STRINGS[21], ExperimentManager.class.getDeclaredMethod("updatePendingCount", new Class[]{Integer.class}))
                    .build(sdkSettings.getBackgroundThread());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorSystemWithThrowable(TAG, STRINGS[19], e);
        }
        sessionTracker.addListener(new SessionListener(this));
        List executorListeners = new ArrayList();
        executorListeners.add(new DeviceInfoProvider(deviceInfo));
        executorListeners.add(sessionTracker.getExecutor());
        executorListeners.add(taskExecutor);
        // Must exist before reload below, since reloadWithCallback and buildContext both call into
        // syncManager.
        syncManager = new StateSyncManager(configStore, secureDatabaseProvider, unsecureDatabaseProvider, executorListeners, this, deviceInfo, booleanAttributes, appKey, applicationVersion, sdkSettings, sessionTracker.getClock());
        // Attached before the first reload, which can reach syncer.uploadNow through applyConfig.
        syncer.attach(this);
        syncManager.addListener(new SyncCallback(this));
        // Restore the persisted participant ids, if any.
        Assignment persisted = configStore.get();
        if (persisted != null) {
            // Copied into a new HashSet so later add, remove and clear change only this manager's
            // set until persistConfig writes it back.
            participantIds = new HashSet<Long>(persisted.getIds());
            ApptimizeLog.infoSystem(TAG, STRINGS[20] + participantIds.toString());
        } else {
            participantIds = new HashSet<Long>();
        }
        // Runs last so the first state computation sees the restored ids and the given attributes.
        reload(userAttributes, screenData);
    }

    /**
     * XORs each char with one of five fixed keys picked by position modulo 5, so positions 0, 5,
     * 10 and so on share a key; the result is interned so equal strings share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private synchronized void reload(Map<String, Object> userAttributes, Map<String, Object> screenData) {
        // ReloadRunnable is the callback run once the reload's state is applied.
        reloadWithCallback(userAttributes, screenData, new ReloadRunnable(this));
    }

    private synchronized void reloadWithCallback(Map<String, Object> userAttributes, Map<String, Object> screenData, Runnable callback) {
        // The non-short-circuit | makes both putAll calls run; with || a change in the default
        // attributes would skip storing screenData.
        boolean attributesChanged = attributeManager.putAll(AttributeKeys.DEFAULT, userAttributes) | attributeManager.putAll(AttributeKeys.PERSISTENT, screenData);
        Snapshot configState = snapshotManager.getSnapshot();
        // applyPendingState works with a snapshot taken now; ApplyConfigTask carries
        // attributesChanged and that same snapshot, matching applyConfig's parameters.
        syncManager.applyPendingState(configState, participantIds, buildContext(), new ApplyConfigTask(this, attributesChanged, configState, callback));
    }

    /**
     * Records the current state if one exists, resends the id set when attributes changed, and
     * uploads at once if there is something new.
     */
    synchronized void applyConfig(boolean attributesChanged, Snapshot configState) {
        ApptimizeLog.debug(TAG, STRINGS[23]);
        StateSnapshot current = getCurrentState();
        if (current != null) {
            snapshotter.record(current);
        }
        if (attributesChanged) {
            eventManager.sendIdSet(getParticipantIds());
        }
        // Example: snapshot version 5 against last version 4 uploads now; 4 against 4 uploads only
        // when events are pending.
        if ((configState.getVersion() > snapshotManager.getLastVersion()) ||
                eventManager.hasPendingEvents()) {
            syncer.uploadNow();
        }
    }

    /**
     * Does nothing after shutdown; queueOrApply gets a fresh snapshot and context built under the
     * same lock.
     */
    synchronized void recordEvent(ExperimentConfig config, String name, String value, boolean metric) {
        if (shutdown) {
            return;
        }
        syncManager.queueOrApply(config, name, value, metric, snapshotManager.getSnapshot(), participantIds, buildContext());
    }

    void recordEventAsync(ExperimentConfig config, String name, String value, boolean metric) {
        // Queued on the single-thread executor so the caller does not wait for the lock;
        // MetaDataDownloadTask carries the four arguments.
        executor.execute(new MetaDataDownloadTask(this, config, name, value, metric));
    }

    public synchronized void recordEventWithValue(ExperimentConfig assignment, String name, String value) {
        if (shutdown) {
            return;
        }
        syncManager.queueStateUpdate(assignment, name, value, snapshotManager.getSnapshot(), participantIds, buildContext());
    }

    public synchronized void recordAction(ExperimentConfig assignment) {
        if (shutdown) {
            return;
        }
        syncManager.applyResult(assignment);
    }

    public synchronized void flushEvents() {
        if (shutdown) {
            return;
        }
        syncManager.rollbackToServerState();
    }

    /**
     * Runs when a new config state arrives: resets activations, resends ids with a priority,
     * records the old state, stores the new snapshot, refreshes device attributes, then schedules
     * an upload and notifies listeners.
     */
    synchronized void handleConfigUpdate(boolean hasPendingState, Snapshot configState) {
        // Cleared so each experiment can be activated once more under the new config.
        activatedIds.clear();
        if (hasPendingState) {
            // A pending state sends priority -1; otherwise the active config's priority, or 0 when
            // no config is active.
            eventManager.sendIds(-1, getParticipantIds());
        } else {
            int priority = getConfig() == null ? 0 : getConfig().getConfig().getPriority();
            eventManager.sendIds(priority, getParticipantIds());
        }
        // Recorded before updateSnapshot so the recorded state is the one being replaced.
        snapshotter.record(getCurrentState());
        snapshotManager.updateSnapshot(configState.getExperiments(), configState.getChanges());

        Map<String, Object> userAttributes;
        try {
            userAttributes = attributeStore.asMap();
        } catch (RuntimeException e) {
            // If the attribute store throws, an empty map is used so the update still completes.
            userAttributes = new HashMap<String, Object>();
            ApptimizeLog.errorWithThrowable(TAG, STRINGS[31], e);
        }
        // The id set is resent only when the device attributes actually changed.
        if (attributeManager.putAll(AttributeKeys.DEVICE, userAttributes)) {
            eventManager.sendIdSet(getParticipantIds());
        }
        syncer.scheduleUpload();
        notifyExperimentsProcessed();
        notifyUpdated();
    }

    final synchronized void notifyExperimentsProcessed() {
        // Submitted to the background pool so listeners run after this lock is released.
        ThreadPools.background.submit(new NotifyProcessedTask(this));
    }

    final synchronized void notifyUpdated() {
        ThreadPools.background.submit(new NotifyUpdatedTask(this));
    }

    final synchronized AudienceQuery buildContext() {
        // Pushes user attributes into the attribute store first, so the AudienceQuery built next
        // sees them; the priority is 0 when no config is active.
        attributeStore.update(getUserAttributes());
        return new AudienceQuery(attributeStore, getUserAttributes(), getPersistentAttributes(), getBooleanAttributes(), this.getAllExperiments(), this.getEventNames(),
                deviceInfo.getEvaluationMode(),
                getConfig() == null ? 0 : getConfig().getConfig().getPriority());
    }

    /**
     * Each participant change mutates the set, recomputes state through reload with no new
     * attributes, then writes the ids to the config store.
     */
    public synchronized void addParticipant(Long participantId) {
        if (shutdown) {
            return;
        }
        participantIds.add(participantId);

        reload(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        persistConfig();
    }

    public synchronized void removeParticipant(Long participantId) {
        if (shutdown) {
            return;
        }
        participantIds.remove(participantId);

        reload(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        persistConfig();
    }

    public synchronized void clearParticipants() {
        if (shutdown) {
            return;
        }
        participantIds.clear();

        reload(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        persistConfig();
    }

    public synchronized void addListener(ChangeListener changeListener) {
        listeners.add(changeListener);
    }

    public synchronized void addEventSink(ExportSink eventSink) {
        eventSinks.add(eventSink);
    }

    /**
     * Writes the current participant ids into the stored Assignment; if nothing is stored yet it
     * logs and returns without creating one.
     */
    public synchronized void persistConfig() {
        if (shutdown) {
            return;
        }
        Assignment current = configStore.get();
        if (current == null) {
            ApptimizeLog.error(TAG, STRINGS[9]);
            return;
        }
        current = current.withIds(participantIds);
        configStore.set(current);
    }

    /**
     * Stamps the stored Assignment with the timer's current timestamp; that value is what
     * getCurrentConfigId later returns.
     */
    public synchronized void saveUserConfig() {
        if (shutdown) {
            return;
        }
        Assignment current = configStore.get();
        if (current == null) {
            ApptimizeLog.error(TAG, STRINGS[22]);
            return;
        }
        current = current.withTimestamp(timerProvider.getTimestamp());
        configStore.set(current);
    }

    public synchronized Long getCurrentConfigId() {
        // Null when no Assignment is stored.
        Assignment current = configStore.get();
        if (current != null) {
            return current.getTimestamp();
        }
        return null;
    }

    /**
     * Keeps a count of outstanding work on the background thread; calls from other threads are
     * reposted through trackingProxy so the counter is only ever changed on that thread.
     */
    void updatePendingCount(Integer delta) {
        ApptimizeLog.debugRemote(TAG, STRINGS[11] + delta);
        // Unless the settings flag is set, hand the call to the listener proxy instead of counting here.
        if (!sdkSettings.getBackgroundThread().isCurrentThread()) {
            trackingProxy.post(STRINGS[10], delta);
            return;
        }
        // Example: deltas +1, +1, -1, -1 leave the count at 1, 2, 1 and then 0, and only the last
        // call reaches onSyncRetry.
        pendingCount += delta;
        ApptimizeLog.debugRemote(TAG, STRINGS[12] + pendingCount);
        if (pendingCount != 0) {
            return;
        }
        // Only the sync manager call needs the lock; the counter itself is thread-confined.
        synchronized (this) {
            syncManager.onSyncRetry();
        }
    }

    /**
     * The foreground tracker's steps, run on the background thread: on the foreground each kept state reloads what is
     * stored; on the background each is saved and its checksum sent.
     */
    void onForegroundChanged(final boolean foreground) {
        sdkSettings.getBackgroundThread().post(new Runnable() {
            @Override
            public void run() {
                if (shutdown) {
                    return;
                }
                // snapshotManager and syncManager are handled in that order; when going to the
                // background each is stopped before it is flushed.
                for (SnapshotController controller : new SnapshotController[]{snapshotManager, syncManager}) {
                    if (foreground) {
                        controller.start();
                    } else {
                        controller.stop();
                        controller.flush();
                    }
                }
            }
        });
    }

    public void attachSource(Listenable source) {
        // Callbacks from the source reach this manager through ListenableCallback.
        source.addListener(new ListenableCallback(this));
    }

    public void enqueueItems(List<Component> items) {
        if (shutdown) {
            return;
        }
        // Forwards the batch to the event manager; removeItems reports a sent batch the same way.
        eventManager.sendBatch(items);
    }

    public void removeItems(List<Component> items) {
        if (shutdown) {
            return;
        }
        eventManager.onBatchSent(items);
    }

    /**
     * Returns null after shutdown, when there is no state, or when the name is in neither map;
     * current variables are checked before legacy ones.
     */
    public AbstractAttribute getValue(String variableName) {
        if (shutdown) {
            return null;
        }
        Long assignmentId = null;
        try {
            synchronized (this) {
                StateSnapshot snapshot = getCurrentState();
                if (snapshot == null) {
                    return null;
                }
                // Taken before the value lookups so the finally block can report enrollment even
                // when no value is found.
                assignmentId = snapshot.getVariableExperiments().get(variableName);
                AbstractAttribute value = snapshot.getVariables().get(variableName);
                if (value != null) {
                    return value;
                }

                value = snapshot.getLegacyVariables().get(variableName);
                if (value != null) {
                    // Both branches only differ in the log message; the legacy value is returned
                    // either way.
                    if (value instanceof TestAssignment) {
                        ApptimizeLog.debugSystem(TAG, STRINGS[7] + NameFormatter.format(variableName) + STRINGS[4]);
                    } else {
                        ApptimizeLog.debugSystem(TAG, STRINGS[5] + NameFormatter.format(variableName) + STRINGS[6]);
                    }
                    return value;
                }
            }
            return null;
        } finally {
            // Runs after the synchronized block has been left, so sinks are told without holding
            // the lock; it fires whenever the name maps to an experiment id.
            if (assignmentId != null) {
                notifyEnrolled(assignmentId);
            }
        }

    }

    private void notifyEnrolled(long id) {
        // Iterates the copy-on-write list, so sinks added meanwhile do not disturb the loop.
        for (ExportSink sink : eventSinks) {
            sink.onEnrolled(id);
        }
    }

    private void notifyEvent(String name, EventKey type, Map<String, Object> params) {
        for (ExportSink sink : eventSinks) {
            sink.onEvent(name, type, params);
        }
    }

    /**
     * Only acts when the active config is an ExperimentConfig that holds a variant for the id;
     * cross-platform notice is sent only for a new enrollment, and the run-listener task is queued
     * only if a listener is set.
     */
    private synchronized void notifyRun(final Long id, boolean newEnrollment) {
        StateSnapshot current = getCurrentState();
        if (current == null) {
            return;
        }
        ExecutionContext contextData = current.getAssignment().getConfig();
        if (contextData instanceof ExperimentConfig) {
            final VariantEntry assignment = ((ExperimentConfig) contextData).findVariant(id);

            if (assignment == null) {
                return;
            }

            if (newEnrollment) {
                notifyCrossPlatform(assignment);
            }

            if (runListener == null) {
                return;
            }

            executor.execute(new NotifyRunTask(this, assignment, newEnrollment));
        }
    }

    /**
     * Reads the listener under the lock and calls it outside, so listener code cannot block other
     * calls on this manager.
     */
    void invokeRunListener(VariantEntry assignment, boolean newEnrollment) {
        final Apptimize.OnExperimentRunListener listener;
        synchronized (this) {
            listener = runListener;
        }
        if (listener != null) {
            listener.onExperimentRun(assignment.getName(), assignment.getVariantName(), newEnrollment);
        }
    }

    /**
     * If the variable has a value, marks participation and, on the first activation under this
     * config, deletes the item, sends a timestamp and schedules an upload. If not, and the user is
     * not yet a participant, adds the id and tries once more.
     */
    public synchronized void activateExperiment(String variableName) {
        if (shutdown) {
            return;
        }
        StateSnapshot snapshot = getCurrentState();
        if (snapshot == null) {
            return;
        }
        Long experimentId = snapshot.getVariableExperiments().get(variableName);
        if (experimentId == null) {
            return;
        }
        if (snapshot.getVariables().containsKey(variableName)) {
            boolean newEnrollment = snapshotter.markParticipated(experimentId);
            notifyRun(experimentId, newEnrollment);

            if (activatedIds.add(experimentId)) {
                snapshotManager.deleteItem(experimentId);
                eventManager.sendTimestamp(experimentId);
                syncer.scheduleUpload();
            }
        } else if (!participantIds.contains(experimentId)) {
            // a variable of an experiment the user is not yet in: reading it makes the user a participant, and counts
            addParticipant(experimentId);
            // Recurses at most once: after addParticipant the id is in participantIds, so the
            // second call cannot reach this branch again.
            activateExperiment(variableName);
        }
    }

    /**
     * The trace is recorded before the lock is taken, and even after shutdown.
     */
    public void activateExperimentById(long id) {
        if (shutdown) {
            Tracker.record(STRINGS[55] + id);
            return;
        }

        Tracker.record(STRINGS[56] + id);
        synchronized (this) {
            // A repeated activation only re-notifies the run, marked as not new, and only for a
            // participant; it skips the deletion and upload below.
            if (!activatedIds.add(id)) {
                Tracker.recordItem(STRINGS[54], Long.valueOf(id));
                if (getParticipantIds().contains(id)) {
                    Tracker.recordItem(STRINGS[53], Long.valueOf(id));
                    notifyRun(id, false);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                snapshotManager.deleteItem(id);
                // Participation is checked against the sync manager's ids, not participantIds; the
                // item is deleted and an upload scheduled either way.
                if (getParticipantIds().contains(id)) {
                    Tracker.recordItem(STRINGS[52], Long.valueOf(id));
                    eventManager.sendTimestamp(id);
                    boolean newEnrollment = snapshotter.markParticipated(id);
                    notifyRun(id, newEnrollment);
                }
                syncer.scheduleUpload();
            }
        } finally {
            // Sinks hear of the first activation even if a step above throws.
            notifyEnrolled(id);
        }
    }

    public void trackValue(String eventName, double value) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            snapshotManager.recordValue(eventName, value);
            Map<String, Object> attributes = new HashMap<String, Object>();
            // The value is carried as the only parameter; sinks are notified while the lock is
            // still held.
            attributes.put(STRINGS[8], value);
            eventManager.sendWithParams(eventName, EventKey.k, attributes);
            notifyEvent(eventName, EventKey.k, attributes);
            syncer.scheduleUpload();
        }
    }

    public void track(String name) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            // A plain event counts as a value of 1.0.
            snapshotManager.recordValue(name, 1.0);
            Map<String, Object> emptyParams = new HashMap<String, Object>();
            eventManager.sendWithParams(name, EventKey.k, emptyParams);
            notifyEvent(name, EventKey.k, emptyParams);
            syncer.scheduleUpload();
        }
    }

    public void trackEvent(String name, EventKey type, Map<String, Object> params) {
        if (shutdown) {
            return;
        }
        if (name == null) {
            // Thrown only while running; after shutdown a null name returns quietly.
            throw new NullPointerException(STRINGS[57]);
        }
        // Sinks are told before the lock is taken.
        notifyEvent(name, type, params);

        synchronized (this) {
            // Only types other than EventKey.j and EventKey.e are counted in the snapshot, under
            // the type's prefix plus the built name.
            if ((type != EventKey.j) && (type != EventKey.e)) {
                String prefixedEventName = type.getV3Prefix() + buildEventName(name, type, params);
                snapshotManager.recordValue(prefixedEventName, 1.0);
            }
            eventManager.sendWithParams(name, type, params);
            syncer.scheduleUpload();
        }
    }

    /**
     * For types other than EventKey.m and EventKey.n the name comes back unchanged; for those two
     * it is assembled from params, which must then be non-null, and a separator is only added when
     * something is already in the name.
     */
    private static String buildEventName(String name, EventKey type, Map<String, Object> params) {
        if (!(type == EventKey.m || type == EventKey.n)) {
            return name;
        }

        String returnName = "";
        if (params.containsKey(STRINGS[49])) {
            // String concatenation turns a missing value into the text "null", so a present key
            // with a null value still adds text.
            returnName += params.get(STRINGS[38]);
        }

        if (STRINGS[42].equals(params.get(STRINGS[43]))) {
            if (params.containsKey(STRINGS[35])) {
                if (returnName.length() > 0) {
                    returnName += STRINGS[36];
                }

                returnName += params.get(STRINGS[34]);
            }
        } else if (STRINGS[41].equals(params.get(STRINGS[39])) &&
                params.containsKey(STRINGS[48])) {
            if (returnName.length() > 0) {
                returnName += STRINGS[37];
            }

            returnName += params.get(STRINGS[46]);
        }

        if (params.containsKey(STRINGS[40])) {
            if (returnName.length() > 0) {
                returnName += STRINGS[44] + params.get(STRINGS[45]) + "";
            } else {
                returnName += params.get(STRINGS[47]);
            }
        }

        // Can be empty when none of the checked keys are present, leaving the counted name as just
        // the type prefix.
        return returnName;
    }

    public void trackEventWithProperties(String name, Map<String, Object> params) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            // Unlike the other track methods this neither records a snapshot value nor notifies
            // sinks.
            eventManager.sendEvent(name, params);
            syncer.scheduleUpload();
        }
    }

    public void trackSimple(String eventName) {
        if (shutdown) {
            return;
        }
        // Same as track except sinks are notified before the lock is taken.
        Map<String, Object> emptyParams = new HashMap<String, Object>();
        notifyEvent(eventName, EventKey.k, emptyParams);
        synchronized (this) {
            snapshotManager.recordValue(eventName, 1.0);
            eventManager.sendWithParams(eventName, EventKey.k, emptyParams);
            syncer.scheduleUpload();
        }
    }

    public void trackMetric(String metricName, double value) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            // Uses recordAggregate rather than recordValue, so the metric is combined rather than
            // counted.
            snapshotManager.recordAggregate(metricName, value);
            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put(STRINGS[30], value);
            eventManager.sendWithParams(metricName, EventKey.k, attributes);
            notifyEvent(metricName, EventKey.k, attributes);
            syncer.scheduleUpload();
        }
    }

    /**
     * Gathers everything under the lock, then uploads outside it so network work does not block
     * other calls.
     */
    public void sendPendingData() {
        if (shutdown) {
            return;
        }
        final Assignment metadata;
        final Snapshot configState;
        final Map<String, Object> userAttributes;
        final Map<String, Object> screenData;
        final long timestamp;
        final List events;
        final List endpoints;
        synchronized (this) {
            metadata = syncManager.getActiveState();
            if (metadata == null) {
                ApptimizeLog.info(TAG, STRINGS[50]);
                return;
            }
            configState = snapshotManager.getSnapshot();
            userAttributes = attributeManager.getAll();
            screenData = attributeManager.getUserAttributes();
            timestamp = snapshotManager.getLastVersion();
            events = eventManager.pendingEvents();
            endpoints = metadata.getConfig().getExcludedTags();
            // No upload happens when the active config gives no list or an empty one.
            if (endpoints == null || endpoints.size() == 0) {
                ApptimizeLog.info(TAG, STRINGS[51]);
                return;
            }
        }
        HttpURLConnection connection = syncer.upload(endpoints, metadata, configState, userAttributes, screenData, timestamp, events, getCurrentState());
        if (connection != null) {
            // Applies the snapshot and events captured before the upload, not whatever is pending
            // now, and only when a connection came back.
            snapshotManager.applySnapshot(configState);
            eventManager.handleResponse(events, connection);
        }
    }

    public synchronized void shutdown() {
        // Set first so every guarded method returns early from now on; no method here clears it.
        shutdown = true;
        eventManager.shutdown();
        snapshotManager.close();
        syncer.shutdown();
    }

    public synchronized List<Features> getExperiments() {
        if (shutdown) {
            // Returns a new empty list rather than null after shutdown or before any state exists.
            return new ArrayList<Features>();
        }
        StateSnapshot snapshot = syncManager.getSnapshot();
        if (snapshot == null) {
            return new ArrayList<Features>();
        }
        return snapshot.getFeatures();
    }

    public synchronized Assignment getConfig() {
        return syncManager.getActiveState();
    }

    public synchronized void setAttribute(String key, Object value) {
        setAttributeWithFlag(AttributeKeys.DEFAULT, key, value);
    }

    public synchronized void setAttributeWithFlag(AttributeKeys kind, String key, Object value) {
        applyAttributes(kind, Collections.singletonMap(key, value));
    }

    /**
     * Reloads only when putAll reports a change and the active config is an ExperimentConfig; the
     * new values are already stored, so the reload passes empty maps.
     */
    public synchronized void applyAttributes(AttributeKeys kind, Map<String, Object> input) {
        if (shutdown) {
            return;
        }
        if (attributeManager.putAll(kind, input)) {
            Assignment data = syncManager.getActiveState();
            if (data == null || !(data.getConfig() instanceof ExperimentConfig)) {
                return;
            }
            reloadWithCallback(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new ReloadRunnable(this));
        }
    }

    public synchronized void clearAttributes(AttributeKeys kind) {
        if (shutdown) {
            return;
        }
        // Unlike applyAttributes this reloads whether or not anything was removed.
        attributeManager.removeAll(kind);
        Assignment data = syncManager.getActiveState();
        if (data == null || !(data.getConfig() instanceof ExperimentConfig)) {
            return;
        }
        reloadWithCallback(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new ReloadRunnable(this));
    }

    private synchronized void initReflection() {
        try {
            // A missing class is logged as info and leaves both methods null; a missing method is
            // logged as an error and can leave only the first one set.
            Class remoteClass = Class.forName(STRINGS[18]);
            remoteSetMethod = remoteClass.getDeclaredMethod(STRINGS[17], String.class, Map.class);
            remoteNamesMethod = remoteClass.getDeclaredMethod(STRINGS[16], String.class, String[].class);
            ApptimizeLog.infoSystem(TAG, STRINGS[14]);
        } catch (ClassNotFoundException e) {
            ApptimizeLog.infoSystem(TAG, STRINGS[13]);
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorSystem(TAG, STRINGS[15]);
        }
    }

    /**
     * Passes the experiment run to the reflectively loaded class, if it was found.
     * Does nothing when that class is absent or realtime mode is off.
     */
    public synchronized void notifyCrossPlatform(VariantEntry assignment) {
        if (remoteSetMethod == null || remoteNamesMethod == null || !usesRealtimeMode) {
            return;
        }
        try {
            String context = STRINGS[28];
            String testName = assignment.getName();
            String variantName = assignment.getVariantName();
            HashMap<String, String> info = new HashMap<String, String>();
            info.put(STRINGS[29], assignment.getName());
            info.put(STRINGS[24], assignment.getVariantName());
            info.put(STRINGS[25], testName + "" + variantName);
            // Invoked with a null target, so both reflective methods are called as static methods.
            remoteSetMethod.invoke(null, context, info);

            // getTestInfos re-enters this lock, which Java's monitors allow; only tests the user
            // has participated in are passed on.
            Map<String, ApptimizeTestInfo> allTests = getTestInfos();
            ArrayList<String> testNames = new ArrayList<String>();
            for (String testNickname : allTests.keySet()) {
                ApptimizeTestInfo test = allTests.get(testNickname);
                if (test.userHasParticipated()) {
                    testNames.add(test.getTestName() + "" + test.getEnrolledVariantName());
                }
            }
            remoteNamesMethod.invoke(null, context, testNames.toArray(new String[testNames.size()]));
        } catch (IllegalAccessException e) {
            ApptimizeLog.errorSystem(TAG, STRINGS[26]);
        } catch (InvocationTargetException e) {
            ApptimizeLog.errorSystem(TAG, STRINGS[27]);
        }
    }

    /**
     * Builds one entry per participant id from the active ExperimentConfig, keyed by experiment
     * name; ids with no variant are logged and skipped, and the result is unmodifiable.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> result = new HashMap<String, ApptimizeTestInfo>();
        Assignment assignment = syncManager.getActiveState();
        if (assignment == null) {
            return Collections.unmodifiableMap(result);
        }
        ExecutionContext contextData = assignment.getConfig();
        if (!(contextData instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(result);
        }
        ExperimentConfig config = (ExperimentConfig) contextData;
        Map<Long, Long> enrolmentTimes = snapshotter.getEnrolmentTimes();
        Set<Long> experimentIds = getParticipantIds();
        for (Long id : experimentIds) {
            VariantEntry experiment = config.findVariant(id);
            if (experiment == null) {
                ApptimizeLog.errorSystem(TAG, STRINGS[32] + id + STRINGS[33]);
                continue;
            }


            Date firstEnrolled = null;
            if (enrolmentTimes.containsKey(id)) {
                // Stored times are epoch milliseconds; a missing time leaves the date null.
                firstEnrolled = new Date(enrolmentTimes.get(id));
            }
            Date createdAt = null;
            if (experiment.getCreatedAt() != null) {
                createdAt = new Date(experiment.getCreatedAt());
            }

            ApptimizeTestInfo info = new ApptimizeTestInfo(
                    experiment.getName(),
                    experiment.getTestId(),
                    experiment.getVariantName(),
                    id,
                    createdAt,
                    firstEnrolled,
                    snapshotter.hasParticipated(id));

            // Two ids with the same experiment name share a key, so the later one in set iteration
            // order replaces the earlier.
            result.put(experiment.getName(), info);
        }
        return java.util.Collections.unmodifiableMap(result);
    }

    /**
     * Lists every variant in the active config, whether or not the user took part, each as an
     * unmodifiable map keyed by variant id.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentValues() {
        Map<Long, Map<String, Object>> outerMap = new HashMap<Long, Map<String, Object>>();
        Assignment assignment = syncManager.getActiveState();
        if (assignment == null) {
            return Collections.unmodifiableMap(outerMap);
        }
        ExecutionContext contextData = assignment.getConfig();
        if (!(contextData instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(outerMap);
        }
        ExperimentConfig config = (ExperimentConfig) contextData;
        List<VariantEntry> assignments = config.getVariants();
        for (VariantEntry testAssignment : assignments) {
            Map<String, Object> innerMap = new HashMap<String, Object>();
            innerMap.put(STRINGS[2], testAssignment.getId());
            innerMap.put(STRINGS[1], testAssignment.getVariantName());
            innerMap.put(STRINGS[3], testAssignment.getTestId());
            innerMap.put(STRINGS[0], testAssignment.getName());
            outerMap.put(testAssignment.getId(), Collections.unmodifiableMap(innerMap));
        }
        return Collections.unmodifiableMap(outerMap);
    }

    public String getAppKey() {
        return appKey;
    }

    public void setRunListener(Apptimize.OnExperimentRunListener listener) {
        this.runListener = listener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.remove(listener);
    }

    final synchronized Set<Long> getParticipantIds() {
        // These are the sync manager's snapshot ids, which handleConfigUpdate and
        // activateExperimentById rely on.
        return syncManager.getSnapshotIds();
    }

    public synchronized Attributes getAttributeStore() {
        return attributeStore;
    }

    public synchronized StateSnapshot getCurrentState() {
        return syncManager.getSnapshot();
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return Collections.unmodifiableMap(attributeManager.getUserAttributes());
    }

    public synchronized Map<String, Object> getPersistentAttributes() {
        return attributeManager.getPersistentAttributes();
    }

    public synchronized Map<String, Object> getAttributes(AttributeFilter filter) {
        return attributeManager.get(filter);
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeKeys filter) {
        return attributeManager.get(filter);
    }

    public synchronized Map<String, Boolean> getBooleanAttributes() {
        return Collections.unmodifiableMap(booleanAttributes.getState());
    }

    public synchronized Map<String, Set<String>> getEventNames() {
        return Collections.unmodifiableMap(sessionTracker.getEventNames());
    }

    public synchronized List<Map<String, Object>> getAllExperiments() {
        // Feeds buildContext; the returned list cannot be changed through this view.
        return Collections.unmodifiableList(uploadClient.getEvents());
    }
}
