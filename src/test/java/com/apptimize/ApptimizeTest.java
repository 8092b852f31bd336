/*
 * End-to-end tests of the static facade: each test resets its static fields, calls setup with a
 * fixed key, options and a Properties object, then checks storage, the event pipeline, user
 * attributes, experiment evaluation, refresh, activity tracking and the multiprocess bridge. The
 * facade hands work to a background thread and an event-manager pool, so onWorker drains both
 * before a test reads results. stop shuts the managers down after each test so their threads do
 * not run into the next one.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The jobs as an app calls them through the facade. */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests set keys such as debug or base_url here before calling start, since setup receives
     * this object.
     */
    private final Properties properties = new Properties();

    @Before
    public void notStarted()
    {
        // The facade's state is static, so each test starts with a fresh host, no guard, no core
        // and an empty pending map; otherwise a setup in one test would leave the next one already
        // started.
        Apptimize.sdkHost = new AppContext();
        Apptimize.callGuard = null;
        Apptimize.core = null;
        Apptimize.initialized = false;
        Apptimize.pendingAttributes = new HashMap<String, Object>();
        Apptimize.processedListeners.clear();
    }

    @After
    public void stop()
    {
        // Reset first, since several tests turn the debug flag on.
        ApptimizeConfig.debugBuild = false;
        // core is null in tests that never call setup, and sdkCore is checked on its own because
        // it may be null while core is set.
        if (Apptimize.core != null)
        {
            if (Apptimize.core.sdkCore != null)
            {
                Apptimize.core.sdkCore.shutdown();
            }
            Apptimize.core.experimentManager.shutdown();
        }
    }

    private void start()
    {
        Apptimize.setup(app, "app-key", new ApptimizeOptions(), properties);
    }

    private <T> T onWorker(java.util.concurrent.Callable<T> job) throws Exception
    {
        // A no-op task is run through the event-manager pool and awaited before the job is posted,
        // so work that pool already holds is passed on first; the job then queues behind
        // everything already posted to the background thread.
        FutureTask<Void> barrier = new FutureTask<Void>(() -> null);
        ThreadPools.eventManagerPool.execute(barrier);
        barrier.get();
        FutureTask<T> task = new FutureTask<T>(job);
        Apptimize.sdkHost.getBackgroundThread().post(task);
        // Times out after ten seconds with TimeoutException, so a stuck background thread fails
        // the test instead of hanging it.
        return task.get(10, TimeUnit.SECONDS);
    }

    /** A configuration handed to the manager as the download does; waits until it is evaluated. */
    private void download(ExperimentConfig config) throws Exception
    {
        // The wait comes from the no-op onWorker job, which returns only after the background
        // thread has run everything posted before it.
        Apptimize.core.experimentManager.recordEventWithValue(config, "state", null);
        onWorker(() -> null);
    }

    private SnapshotManager snapshots() throws Exception
    {
        // snapshotManager is a private field of ExperimentManager and is read by reflection;
        // renaming the field makes this helper throw NoSuchFieldException.
        java.lang.reflect.Field field = ExperimentManager.class.getDeclaredField("snapshotManager");
        field.setAccessible(true);
        return (SnapshotManager) field.get(Apptimize.core.experimentManager);
    }

    /** The checksum of the snapshot's experiments, apart from its version. */
    private static long checksum(Snapshot snapshot) throws Exception
    {
        // The copy is serialised, turned into a map and hashed with CryptoUtil.checksumValue;
        // fixing the version at 0 is what leaves the version out, so equal content with different
        // versions gives the same checksum.
        return CryptoUtil.checksumValue(JsonUtils.toMap(new Snapshot(snapshot.getExperiments(), snapshot.getChanges(), 0).serialize()));
    }

    private List<String> eventNames() throws Exception
    {
        List<String> names = new ArrayList<String>();
        // Read on the background thread, so the list includes every event queued before; an event
        // without a name contributes an empty string through optString.
        for (JSONObject event : onWorker(Apptimize.core.experimentManager.eventManager::pendingEvents))
        {
            names.add(event.optString("name"));
        }
        return names;
    }

    @Test
    public void theStartOpensStorageBuildsTheManagersAndWithDebugOnAimsTheRealtimeChannelAtTheStandIn() throws Exception
    {
        try (RealtimeServerStub server = new RealtimeServerStub())
        {
            // The URL is set only while setup runs so the channel takes it, then cleared so later
            // tests get the default.
            ApptimizeConfig.url = server.getUrl();
            properties.setProperty("debug", "true");
            start();
            ApptimizeConfig.url = null;
            // The database file shows setup opened primary storage, and pendingAttributes turns
            // null once start has taken the attributes over.
            assertTrue(app.getDatabasePath("storage_primary.db").exists());
            assertNotNull(Apptimize.core.experimentManager);
            assertNull(Apptimize.pendingAttributes);
            assertTrue(Apptimize.core.experimentManager.listeners.contains(Apptimize.componentTree));
            RealtimeConnection channel = Apptimize.core.sdkCore.transport;
            assertEquals(server.getUrl(), channel.getUrl());
            assertEquals(ConnectionState.STOPPED, channel.state);

            // in the foreground the channel connects; the first commit's handshake fails on its blank strings first
            Robolectric.buildActivity(Activity.class).setup();
            // Polls up to 250 times at 20 ms, about five seconds; zero connections on the server
            // then show the failure came before any socket reached it.
            for (int i = 0; i < 250 && channel.state != ConnectionState.WAITING; i++)
            {
                Thread.sleep(20);
            }
            assertEquals(ConnectionState.WAITING, channel.state);
            assertEquals(0, server.connections.get());
        }
    }

    @Test
    public void anEventWithAValueAndAGoalReachThePipeline() throws Exception
    {
        start();
        Apptimize.track("purchase", 9.5);
        Apptimize.track("signup");
        List<JSONObject> events = onWorker(Apptimize.core.experimentManager.eventManager::pendingEvents);
        // Both track calls reach the pipeline in call order, the first carrying its value in
        // params.
        assertEquals(2, events.size());
        assertEquals("purchase", events.get(0).getString("name"));
        assertEquals(9.5, events.get(0).getJSONObject("params").getDouble(""), 0);
        assertEquals("signup", events.get(1).getString("name"));
    }

    @Test
    public void anAttributeIsKeptPendingBeforeTheStartAndStoredAfterIt()
    {
        // Before setup there is no core, so the attribute waits in pendingAttributes; start moves
        // it into the experiment manager and later calls write there directly.
        Apptimize.setUserAttribute("plan", "gold");
        assertEquals("gold", Apptimize.pendingAttributes.get("plan"));
        start();
        Apptimize.setUserAttribute("level", 3);
        assertEquals("gold", Apptimize.core.experimentManager.getUserAttributes().get("plan"));
        assertEquals(3, Apptimize.core.experimentManager.getUserAttributes().get("level"));
    }

    @Test
    public void aConditionOnAnAttributeSetThroughTheFacadeMatches() throws Exception
    {
        start();
        Apptimize.setUserAttribute("city", "Paris");
        // The condition city equals Paris holds for the attribute just set, so variant 7 applies
        // and the read gives its size of 5 rather than the default 0.
        download(EngineTest.config(Arrays.asList(EngineTest.is("city", "Paris")), Collections.<Condition>emptyList(),
            EngineTest.variant(7L, EngineTest.size(5))));
        assertEquals(5, Apptimize.getInteger("size", 0));
    }

    @Test
    public void aTrackedValueChangesTheChecksumAndIsSavedOnTheBackgroundForTheNextStart() throws Exception
    {
        start();
        download(EngineTest.config(EngineTest.variant(7L, EngineTest.size(5))));
        assertEquals(5, Apptimize.getInteger("size", 0)); // reading it makes the user a participant
        // A no-op onWorker lets the participation recorded by the read settle on the background
        // thread before it is checked.
        onWorker(() -> null);
        assertTrue(Apptimize.core.experimentManager.getTestInfos().get("test").userHasParticipated()); // the first read counts
        Snapshot snapshot = snapshots().getSnapshot();
        assertEquals(Collections.singleton(7L), snapshot.getExperiments().keySet());
        // Taken before the tracked value; the assertion below needs the track to change the
        // experiment content, not only the version.
        long before = checksum(snapshot);
        Apptimize.track("revenue", 2.5);
        snapshot = snapshots().getSnapshot();
        assertNotEquals(before, checksum(snapshot));

        // Pausing and stopping the only activity sends the app to the background, which triggers
        // the save; the loop polls up to 150 times at 20 ms until the stored text mentions
        // revenue.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        DatabaseProvider storage = StorageFactory.open(app, StorageNames.PRIMARY, ThreadPools.common);
        for (int i = 0; i < 150 && !String.valueOf(storage.readString(SnapshotScheduler.MAIN_HANDLER_KEY)).contains("revenue"); i++)
        {
            Thread.sleep(20);
        }
        // A new SnapshotManager reading the same storage plays the next start; equal version and
        // checksum show the saved snapshot round-trips.
        Snapshot restarted = new SnapshotManager(storage, Apptimize.sdkHost).getSnapshot();
        storage.close();
        assertEquals(snapshot.getVersion(), restarted.getVersion());
        assertEquals(checksum(snapshot), checksum(restarted));
    }

    @Test
    public void aProcessedListenerIsToldWhenTheExperimentsAreProcessed() throws Exception
    {
        start();
        CountDownLatch processed = new CountDownLatch(1);
        Apptimize.addOnExperimentsProcessedListener(processed::countDown);
        // ExperimentConfig's constructor is not public, so it is reached by reflection with its
        // eleven parameter types; changing that signature breaks this test.
        java.lang.reflect.Constructor<ExperimentConfig> config = ExperimentConfig.class.getDeclaredConstructor(int.class,
                String.class, int.class, List.class, List.class, SdkConfig.class, SdkState.class, List.class, List.class,
                List.class, List.class);
        config.setAccessible(true);
        // One raw empty list serves for every list parameter.
        List none = new ArrayList();
        Apptimize.core.experimentManager.recordEventWithValue(config.newInstance(4, "key", 1, none, none,
                new SdkConfig(none), new SdkState(none), none, none, none, none), "hash", "etag");
        // The listener counts the latch down when processing ends; await fails after ten seconds
        // rather than hanging.
        assertTrue(processed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void eachActivityBroughtToTheForegroundAfterTheStartGetsTrackers()
    {
        start();
        // Two rounds show that each new foreground activity gets trackers, not only the first one
        // after the start.
        for (int i = 0; i < 2; i++)
        {
            org.robolectric.android.controller.ActivityController<Activity> shown =
                    Robolectric.buildActivity(Activity.class).create();
            CheckBox box = new CheckBox(shown.get());
            shown.get().setContentView(box);
            shown.start().resume().visible();
            assertNotNull(Apptimize.componentTree.trackerFor(box));
            // Pausing takes the activity out of the foreground before the next one is built.
            shown.pause();
        }
    }

    @Test
    public void anUnknownIntegerVariableGivesItsDefaultAndIsRecorded() throws Exception
    {
        start();
        // An unknown name gives back the default passed in, and the miss is queued as a
        // VARIABLE_NOT_FOUND event.
        assertEquals(7, Apptimize.getInteger("unknown", 7));
        assertTrue(eventNames().contains(EventType.VARIABLE_NOT_FOUND.getName()));
    }

    @Test
    public void theStringValueIsTheManagersIdOnceStarted()
    {
        // Null before setup, since there is no manager yet.
        assertNull(Apptimize.getStringValue());
        start();
        assertEquals(DeviceInfo.getSdkKey(app, Apptimize.sdkHost), Apptimize.getStringValue());
    }

    @Test
    public void aRefreshAfterTheStartDownloadsTheConfigurationWhoseFailureLeavesTheStateAndClearsThePendingFlag() throws Exception
    {
        // A refresh before setup has no effect on what follows; base_url is set so the later fetch
        // goes to a local address.
        Apptimize.refresh();
        properties.setProperty("base_url", "http://localhost:9/config");
        start();
        ApptimizeConfig.debugBuild = true;
        ShadowLog.clear();
        CountDownLatch hold = new CountDownLatch(1);
        // The background thread is held on a latch so both refresh calls land while the first is
        // pending; the second sees the flag and starts no new fetch, which is why exactly one
        // ProtocolException is logged.
        Apptimize.sdkHost.getBackgroundThread().post(() -> {
            try
            {
                hold.await();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        Apptimize.refresh();
        assertTrue(Apptimize.configuration.isRefreshPending());
        Apptimize.refresh();
        hold.countDown();
        onWorker(() -> null);
        // After the failed fetch the pending flag is cleared and no configuration has been set.
        assertFalse(Apptimize.configuration.isRefreshPending());
        assertNull(Apptimize.core.experimentManager.getConfig());
        // the one fetch failed in InstallCallback on the blank request method, before connecting
        assertEquals(1, ShadowLog.getLogsForTag(InstallCallback.TAG).stream()
                .filter(log -> log.throwable instanceof java.net.ProtocolException).count());
    }

    @Test
    public void anIntegerReadBeforeTheStartGivesItsDefaultAndTheStartHoldsWhatItRecorded() throws Exception
    {
        // Before setup the read returns its default, and the miss is kept and appears among the
        // events once setup runs.
        assertEquals(3, Apptimize.getInteger("x", 3));
        start();
        assertTrue(eventNames().contains(EventType.VARIABLE_NOT_FOUND.getName()));
    }

    @Test
    public void aSecondSetupLeavesTheFirstStartWorking() throws Exception
    {
        // A second setup is ignored: core stays the same object and tracking still goes through
        // it.
        start();
        ApptimizeCore first = Apptimize.core;
        start();
        assertSame(first, Apptimize.core);
        Apptimize.track("after", 1);
        assertTrue(eventNames().contains("after"));
    }

    @Test
    public void callsBeforeTheStartAreSkippedAndTheListenerHandedOnAtTheStart() throws Exception
    {
        // Tracking before setup is dropped, not queued, while a listener added early is kept and
        // handed on at start, so notifyExperimentsProcessed reaches it.
        Apptimize.track("early", 1);
        Apptimize.track("early goal");
        CountDownLatch processed = new CountDownLatch(1);
        Apptimize.addOnExperimentsProcessedListener(processed::countDown);
        start();
        assertFalse(eventNames().contains("early"));
        Apptimize.core.experimentManager.notifyExperimentsProcessed();
        assertTrue(processed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void aStartFromAnActivityThatIsAlreadyResumedSeesItInTheForeground()
    {
        // The activity is already created, started and resumed when setup is handed it, so the
        // transport leaves STOPPED without a further lifecycle event.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the package manager of this host leaves the activity's process name unset
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).activities[0].processName = "";
        properties.setProperty("debug", "true");
        Apptimize.setup(activity, "app-key", new ApptimizeOptions(), properties);
        assertNotEquals(ConnectionState.STOPPED, Apptimize.core.sdkCore.transport.state);
    }

    /** An owner of a state kept in step across processes. */
    static class Owner implements SnapshotController
    {
        /**
         * Copy-on-write because apply runs on another thread while the test reads the list.
         */
        final List<String> calls = new CopyOnWriteArrayList<String>();

        void apply(String value)
        {
            calls.add(value + Apptimize.sdkHost.getBackgroundThread().isCurrentThread());
        }

        public long computeHash()
        {
            return 1;
        }

        public void start()
        {
        }

        public void stop()
        {
        }

        public void flush()
        {
        }
    }

    @Test
    public void inMultiprocessModeASyncCallCrossesToTheOtherClientAndAChecksumMismatchIsReported() throws Exception
    {
        // the service that the messenger and the report ask for is named by a blank hidden string: the activity manager here
        Context host = new ContextWrapper(app)
        {
            @Override
            public Object getSystemService(String name)
            {
                return super.getSystemService(name.isEmpty() ? Context.ACTIVITY_SERVICE : name);
            }
        };
        ApptimizeOptions options = new ApptimizeOptions();
        options.setMultiprocessModeEnabled(true);
        int pid = android.os.Process.myPid();
        // Two processes of the app are listed, this pid and the next, so the library sees another
        // process beside its own.
        shadowOf((ActivityManager) host.getSystemService("")).setProcesses(
                List.of(new RunningAppProcessInfo("", pid, null), new RunningAppProcessInfo("", pid + 1, null)));
        Apptimize.setup(host, "app-key", options, properties);
        // the server's allow list names this device: the gate of multiprocess mode opens and the library starts
        Apptimize.callGuard.applyRemoteLists(new JSONObject().put("", new JSONArray().put(DeviceId.getId())));
        EventTracker otherTracker = new EventTracker();
        List<Map<String, Object>> reports = new CopyOnWriteArrayList<Map<String, Object>>();
        otherTracker.setListener((name, report) -> reports.add(report));
        // Changing the pid after setup makes the next client register as the other process, with
        // its own tracker collecting reports.
        ShadowProcess.setPid(pid + 1);
        new LogTag(host, otherTracker, Apptimize.core.messenger.getMessenger()).register();

        Owner owner = new Owner();
        // apply is bound by reflection and sent through the background thread with checksum 7 and
        // argument x.
        new ReflectionBinder(owner).bind("", Owner.class.getDeclaredMethod("apply", String.class))
                .build(Apptimize.sdkHost.getBackgroundThread()).send("", 7, "x");
        // Polls up to 500 times at 20 ms, about ten seconds, for the mismatch report.
        for (int i = 0; i < 500 && reports.isEmpty(); i++)
        {
            Thread.sleep(20);
        }
        // run once, on the bridge's thread, for the other client only; its checksum differs from the sender's
        assertEquals(List.of("xtrue"), owner.calls);
        assertEquals(7L, reports.get(0).get("received"));
        assertEquals(1L, reports.get(0).get("local"));
    }
}
