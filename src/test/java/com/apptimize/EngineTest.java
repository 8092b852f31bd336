/*
 * Drives ExperimentManager end to end on Robolectric with real storage. setUp opens the primary
 * and secondary databases and a StateHolder over primary, and start() wires the manager and its
 * collaborators the same way for every test, keeping them in fields the tests then inspect. Work
 * the manager hands to ThreadPools, the AppContext background thread and the event pool is awaited
 * with settle(), or run directly with onWorker, before assertions. Reflection builds VariantEntry
 * and ExperimentConfig objects and reaches the syncManager field. The last test drives
 * SessionTracker's dispatcher with a stubbed InstallCallback and Robolectric activities.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
    private AppContext context;
    private DatabaseProvider primary;
    private DatabaseProvider secondary;
    /**
     * snapshots, attributes and events are set only by start(), so a test may read them only after
     * calling it.
     */
    private SnapshotManager snapshots;
    private ConfigStore attributes;
    private EventManager events;
    private StateHolder server;
    /**
     * Assigned by start() so that tearDown can shut the manager down; tests that never call start
     * leave it null, and that step is skipped.
     */
    private ExperimentManager manager;

    /** A context that is not an experiment configuration: it has no variants to evaluate. */
    private static final ExecutionContext PLAIN = new ExecutionContext()
    {
        public JSONObject toJson() { return new JSONObject(); }
        public int getPriority() { return 0; }
        public String getId() { return "plain"; }
    };

    @Before
    public void setUp() throws Exception
    {
        context = new AppContext(RuntimeEnvironment.getApplication());
        primary = StorageFactory.open(RuntimeEnvironment.getApplication(), StorageNames.PRIMARY, ThreadPools.common);
        secondary = StorageFactory.open(RuntimeEnvironment.getApplication(), StorageNames.SECONDARY, ThreadPools.common);
        // The holder exists before any manager, so a test can seed a server assignment with
        // server.set before start() reads it.
        server = new StateHolder(primary, context, false);
    }

    @After
    public void tearDown() throws Exception
    {
        // Shuts the manager down and waits out the work this queues before the databases below are
        // closed.
        if (manager != null)
        {
            manager.shutdown();
            settle();
        }
        primary.close();
        secondary.close();
    }

    /** The manager with its collaborators, as the start task builds them. */
    private ExperimentManager start()
    {
        return start(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }

    private ExperimentManager start(Map<String, Object> pending, Map<String, Object> persistent)
    {
        // Each call creates a fresh SnapshotManager, ConfigStore and EventManager over the same
        // primary database, so state written earlier in a test is read back from storage.
        snapshots = new SnapshotManager(primary, context);
        attributes = new ConfigStore(primary, context);
        UploadClient upload = new UploadClient(primary, context);
        events = new EventManager(primary, attributes, upload, new ObserverRegistry(), context,
            EventQueue.create(primary, context, ThreadPools.eventQueuePool), new Executor(ThreadPools.eventManagerPool));
        events.restart();
        events.markReady();
        ServiceEndpoints endpoints = new ServiceEndpoints(context, "http://localhost");
        // The transport lambda answers every request with null, and the endpoints point at
        // localhost, so syncing never leaves the process.
        Syncer syncer = new Syncer("app", "device", (url, body) -> null, endpoints, new Properties(), context);
        // pending and persistent seed the ConfigStore's user and persistent attributes, as
        // settingAnAttributeStoresItInTheConfigStore checks.
        return manager = new ExperimentManager(server, events, upload, snapshots, attributes, new ExperimentTracker(primary, context),
            new SessionTracker(primary, context, null, null, ThreadPools.common), new Snapshotter(primary, context), null, null,
            Attributes.create(RuntimeEnvironment.getApplication(), context), "app", "device", pending, persistent, primary, secondary, new DirectExecutor(), syncer,
            RuntimeEnvironment.getApplication(), context, endpoints, false, false);
    }

    /**
     * Runs job on the AppContext background thread and blocks until it returns. FutureTask.get
     * rethrows a failure as ExecutionException, which applySnapshotKeepsOnlyNewerVersions relies
     * on.
     */
    private <T> T onWorker(Callable<T> job) throws Exception
    {
        FutureTask<T> task = new FutureTask<>(job);
        context.getBackgroundThread().post(task);
        return task.get();
    }

    /** Waits for the manager's executor, the background thread and the event pipeline. */
    private void settle() throws Exception
    {
        // Three rounds give work that one queue hands to another the chance to pass through all of
        // them. Each round submits an empty task to ThreadPools.single, the background thread and
        // the event manager pool in turn, and waits for it.
        for (int i = 0; i < 3; i++)
        {
            FutureTask<Void> barrier = new FutureTask<>(() -> null);
            ThreadPools.single.execute(barrier);
            barrier.get();
            onWorker(() -> null);
            barrier = new FutureTask<>(() -> null);
            ThreadPools.eventManagerPool.execute(barrier);
            barrier.get();
        }
    }

    static VariantEntry variant(long id, Action... actions) throws Exception
    {
        // The six-argument constructor is fetched by reflection and made accessible. The third and
        // fourth arguments, "test" and "variant", are the test and variant names that getTestInfos
        // later reports.
        Constructor<VariantEntry> ctor = VariantEntry.class.getDeclaredConstructor(long.class, List.class, String.class, String.class, Long.class, Long.class);
        ctor.setAccessible(true);
        return ctor.newInstance(id, Arrays.asList(actions), "test", "variant", 1L, null);
    }

    static ExperimentConfig config(VariantEntry... variants) throws Exception
    {
        // The same as the full overload, with no targeting conditions and no variant rules.
        return config(Collections.<Condition>emptyList(), Collections.<Condition>emptyList(), variants);
    }

    static ExperimentConfig config(List<Condition> targeting, List<Condition> variantRules, VariantEntry... variants) throws Exception
    {
        // The eleven-argument constructor is reached by reflection. Targeting goes into SdkConfig,
        // variant rules into SdkState and the variants into their list. The key string "key" is
        // the one the dispatcher test indexes its VariableMap under.
        Constructor<ExperimentConfig> ctor = ExperimentConfig.class.getDeclaredConstructor(int.class, String.class, int.class,
            List.class, List.class, SdkConfig.class, SdkState.class, List.class, List.class, List.class, List.class);
        ctor.setAccessible(true);
        List<Object> none = Collections.emptyList();
        return ctor.newInstance(4, "key", 1, none, Arrays.asList("http://localhost/"), new SdkConfig(targeting),
            new SdkState(variantRules), Arrays.asList(variants), none, none, none);
    }

    static TestAssignment size(int value)
    {
        // A "size" variable assignment with empty config and state conditions, carrying the given
        // value.
        return new TestAssignment("size", true, new SdkConfig(Collections.emptyList()), new SdkState(Collections.emptyList()), value);
    }

    static Condition is(String attribute, String value) throws Exception
    {
        // Builds a scalar EQUALS condition on the named attribute through ConditionTest's helper.
        return ConditionTest.build(Condition.ValueType.SCALAR, new AttributeSource(attribute), Operator.EQUALS, value);
    }

    private static StateSyncManager syncManager(ExperimentManager manager) throws Exception
    {
        // Reads the manager's syncManager field so that tests can call its retry and response
        // hooks directly.
        Field field = ExperimentManager.class.getDeclaredField("syncManager");
        field.setAccessible(true);
        return (StateSyncManager) field.get(manager);
    }

    @Test
    public void settingAnAttributeStoresItInTheConfigStore()
    {
        // Starts with plan=free as a pending user attribute and visits=3 as a persistent one.
        ExperimentManager manager = start(Collections.<String, Object>singletonMap("plan", "free"), Collections.<String, Object>singletonMap("visits", 3));
        assertEquals("free", attributes.getUserAttributes().get("plan"));
        assertEquals(3, attributes.getPersistentAttributes().get("visits"));
        // setAttribute updates the in-memory store and writes through to the database: a new
        // ConfigStore over the same database reads "gold". Setting null removes the key, so a
        // fresh store sees no user attributes at all.
        manager.setAttribute("plan", "gold");
        assertEquals("gold", attributes.getUserAttributes().get("plan"));
        assertEquals("gold", new ConfigStore(primary, context).getUserAttributes().get("plan"));

        manager.setAttribute("plan", null);
        assertTrue(new ConfigStore(primary, context).getUserAttributes().isEmpty());
    }

    @Test
    public void trackingRecordsIntoTheSnapshotAndTheEventPipeline() throws Exception
    {
        ExperimentManager manager = start();
        // Settling first lets any events from start itself land before the baseline count, so the
        // difference afterwards is exactly the four tracking calls.
        settle();
        int before = onWorker(events::pendingEvents).size();
        long version = snapshots.getSnapshot().getVersion();
        long hash = snapshots.computeHash();

        manager.trackValue("revenue", 2.5);
        manager.track("goal");
        manager.trackEvent("clicked", EventKey.k, new HashMap<String, Object>());
        manager.trackMetric("speed", 3);

        // Each tracking call bumps the snapshot version by one synchronously, before any settle,
        // and changes the hash. The pending events grow by four only once the queues drain.
        assertEquals(version + 4, snapshots.getSnapshot().getVersion());
        assertNotEquals(hash, snapshots.computeHash());
        settle();
        assertEquals(before + 4, onWorker(events::pendingEvents).size());
    }

    @Test
    public void participantsAreAddedRemovedAndPersistedOnACopy()
    {
        // ids is a mutable set handed to the served Assignment. Adding a participant must build a
        // new assignment, so ids stays {1} while the holder's set grows to {1, 7}.
        Set<Long> ids = new HashSet<>(Collections.singleton(1L));
        server.set(new Assignment("user", "state", null, 5L, PLAIN, ids));
        ExperimentManager manager = start();

        manager.addParticipant(7L);
        assertEquals(new HashSet<>(Arrays.asList(1L, 7L)), server.get().getIds());
        assertEquals(Collections.singleton(1L), ids);
        // The new id is also persisted in the primary database under "server_state".
        assertTrue(primary.readString("server_state").contains("7"));

        manager.removeParticipant(1L);
        assertEquals(Collections.singleton(7L), server.get().getIds());
        // Clearing participants leaves an assignment with an empty id set rather than no
        // assignment.
        manager.clearParticipants();
        assertTrue(server.get().getIds().isEmpty());
    }

    @Test
    public void aConfigurationAssignsTheParticipantsVariantAndItsVariables() throws Exception
    {
        ExperimentManager manager = start();
        // Only variant 7 carries the "color" assignment; variant 8 has no actions.
        TestAssignment color = new TestAssignment("color", true, new SdkConfig(Collections.emptyList()), new SdkState(Collections.emptyList()), "blue");
        ExperimentConfig config = config(variant(7L, color), variant(8L));
        // Adding participant 7 before recording the configuration selects variant 7. "color"
        // therefore becomes readable, while "size", set by no variant here, stays null.
        manager.addParticipant(7L);
        manager.recordAction(config);
        settle();

        // The manager's current assignment wraps this exact ExperimentConfig, and getValue returns
        // the same TestAssignment object. The snapshot holds one experiment under id 7, whose test
        // "test" is enrolled in "variant".
        assertSame(config, manager.getConfig().getConfig());
        assertSame(color, manager.getValue("color"));
        assertNull(manager.getValue("size"));
        assertEquals(Collections.singleton(7L), manager.getCurrentState().getIds());
        assertEquals(Collections.singleton("color"), manager.getCurrentState().getKeys());
        assertEquals(Collections.singleton(7L), snapshots.getSnapshot().getExperiments().keySet());
        assertEquals("variant", manager.getTestInfos().get("test").getEnrolledVariantName());
    }

    @Test
    public void onlyTheVariantWhoseRuleHoldsIsAssigned() throws Exception
    {
        // Starts with plan=gold. The variant rules "plan is gold" and "plan is free" sit beside
        // variants 7 and 8 in that order, so only the first rule holds.
        ExperimentManager manager = start(Collections.<String, Object>singletonMap("plan", "gold"), Collections.<String, Object>emptyMap());
        manager.recordEventWithValue(config(Collections.<Condition>emptyList(), Arrays.asList(is("plan", "gold"), is("plan", "free")),
            variant(7L, size(5)), variant(8L, size(6))), "state", null);
        settle();
        // The variable is activated only after the configuration is recorded and settled. The ids
        // then become {7}, and size reads 5 while variant 8's 6 never applies.
        manager.activateExperiment("size");
        settle();
        assertEquals(Collections.singleton(7L), manager.getCurrentState().getIds());
        assertEquals(5, manager.getValue("size").getValue());
    }

    @Test
    public void pendingStateRetriesThenRollsBackToTheServerState() throws Exception
    {
        // The server-side assignment the manager returns to whenever no pending state exists.
        Assignment served = new Assignment("user", "state", null, 5L, PLAIN, new HashSet<Long>());
        server.set(served);
        ExperimentManager manager = start();
        StateSyncManager sync = syncManager(manager);
        assertFalse(sync.hasPendingState());
        // With no pending state, getConfig returns the held server assignment itself.
        assertSame(served, manager.getConfig());

        ExperimentConfig config = config();
        // Recording a configuration creates a pending state, and the manager reports that
        // configuration until the state is cleared.
        manager.recordAction(config);
        settle();
        assertTrue(sync.hasPendingState());
        assertSame(config, manager.getConfig().getConfig());

        // the first retry reads the pending state back from storage, whose blank keys it cannot parse
        onWorker(() -> { sync.onSyncRetry(); return null; });
        assertTrue(sync.hasPendingState());
        assertNull(manager.getConfig());
        // A second retry drops the pending state, and getConfig is again the very same served
        // assignment.
        onWorker(() -> { sync.onSyncRetry(); return null; });
        assertFalse(sync.hasPendingState());
        assertSame(served, manager.getConfig());

        manager.recordAction(config);
        settle();
        assertTrue(sync.hasPendingState());
        // A server response, here null, also discards the pending state and restores the served
        // assignment without any retry.
        sync.applyServerResponse(null);
        assertFalse(sync.hasPendingState());
        assertSame(served, manager.getConfig());
    }

    @Test
    public void getValueOfAnUnknownVariableIsNull()
    {
        ExperimentManager manager = start();
        // With no assignment, an unknown variable is null. After a server assignment and
        // participant 3 with no experiment behind it, it is still null.
        assertNull(manager.getValue("missing"));
        server.set(new Assignment("user", "state", null, 5L, PLAIN, new HashSet<Long>()));
        manager.addParticipant(3L);
        assertNull(manager.getValue("missing"));
    }

    @Test
    public void applySnapshotKeepsOnlyNewerVersions() throws Exception
    {
        start();
        // One experiment under id 7, reused as the experiment map in every snapshot below.
        Map<Long, ExperimentAssignment> experiments = Collections.singletonMap(7L, ExperimentAssignment.create(variant(7L)));
        onWorker(() -> {
            // updateSnapshot records a change. Applying version 1 then sets the last version to 1
            // and leaves the snapshot with no changes.
            snapshots.updateSnapshot(experiments, Arrays.asList(experiments.get(7L)));
            snapshots.applySnapshot(new Snapshot(experiments, Arrays.asList(ExperimentAssignment.create(variant(7L))), 1));
            return null;
        });
        assertEquals(1, snapshots.getLastVersion());
        assertTrue(snapshots.getSnapshot().getChanges().isEmpty());

        onWorker(() -> {
            snapshots.applySnapshot(new Snapshot(experiments, Collections.<ExperimentAssignment>emptyList(), 5));
            // Version 3 arrives after 5 and is ignored, so the last version stays 5. A negative
            // version throws IllegalStateException, which reaches the test wrapped in
            // ExecutionException from onWorker.
            snapshots.applySnapshot(new Snapshot(experiments, Collections.<ExperimentAssignment>emptyList(), 3));
            return null;
        });
        assertEquals(5, snapshots.getLastVersion());
        try
        {
            onWorker(() -> { snapshots.applySnapshot(new Snapshot(experiments, Collections.<ExperimentAssignment>emptyList(), -1)); return null; });
            fail();
        }
        catch (java.util.concurrent.ExecutionException e)
        {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }

    @Test
    public void theDispatcherRunsAStateOnceItsKeyListIsFetchedStoredAndHandedOnWithAnActivity() throws Exception
    {
        List<String> fetched = new CopyOnWriteArrayList<>();
        // A stubbed InstallCallback that records every URL it is asked for. It answers "vip" with
        // the key set {a, b} and fails every other URL.
        InstallCallback server = new InstallCallback(null, null, null, null, context, null)
        {
            @Override
            public synchronized void fetchKeys(String url, Callback<Set<String>> callback)
            {
                fetched.add(url);
                if (url.equals("vip")) callback.onSuccess(new HashSet<>(Arrays.asList("a", "b")), null);
                else callback.onFailure();
            }
        };
        ActivityController controller = new ActivityController();
        new ActivityMonitor(RuntimeEnvironment.getApplication()).registerCallbacks(controller);
        Map<Long, Set<String>> lists = new HashMap<>();
        // Variant 7 needs the "vip" key list, and variant 8 needs the "gone" list, which always
        // fails to fetch.
        lists.put(7L, Collections.singleton("vip"));
        lists.put(8L, Collections.singleton("gone"));
        VariableIndex index = new VariableIndex(Collections.singletonMap("key", new VariableMap(lists)));
        SessionTracker session = new SessionTracker(primary, context, server, controller, ThreadPools.common);
        session.variableSource.set(index);
        AtomicInteger runs = new AtomicInteger();
        // loads waits behind ThreadPools.common and then idles the main looper, so fetch callbacks
        // and main-thread posts have run before the run count is checked.
        Callable<Void> loads = () -> { FutureTask<Void> barrier = new FutureTask<>(() -> null); ThreadPools.common.execute(barrier); barrier.get(); shadowOf(Looper.getMainLooper()).idle(); return null; };

        session.getExecutor().executeAsync(config(variant(7L)), runs::incrementAndGet);
        loads.call();
        // The key list is fetched, but the state does not run until an Activity is set up. It then
        // runs once, and the fetched keys are kept under "vip".
        assertEquals(0, runs.get());
        Robolectric.buildActivity(Activity.class).setup();
        loads.call();
        assertEquals(1, runs.get());
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), session.getEventNames().get("vip"));

        // a failed fetch runs the state only when it is to run now; a stored list is read without fetching
        session.getExecutor().executeAsync(config(variant(8L)), runs::incrementAndGet);
        loads.call();
        session.getExecutor().executeNow(config(variant(8L)), runs::incrementAndGet);
        loads.call();
        // Both calls for variant 8 fetch "gone" again, because a failed list is not stored.
        assertEquals(2, runs.get());
        // A second SessionTracker over the same database runs variant 7 without fetching. The
        // recorded URLs end with the two "gone" attempts, and "vip" was fetched only once.
        SessionTracker later = new SessionTracker(primary, context, server, controller, ThreadPools.common);
        later.variableSource.set(index);
        later.getExecutor().executeAsync(config(variant(7L)), runs::incrementAndGet);
        loads.call();
        assertEquals(3, runs.get());
        assertEquals(Arrays.asList("vip", "gone", "gone"), fetched);
    }
}
