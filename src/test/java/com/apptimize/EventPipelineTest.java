/*
 * Tests EventManager's storage-backed event queue. Events get increasing sequence numbers and
 * timestamps that survive a restart, a clock moved back produces an extra event, a thousand-event
 * cap applies, and a server response trims the handled batch. start() builds a manager over the
 * primary database and readies it. Every read goes through settle(), which waits for the event
 * manager pool and the background thread, and pendingEvents runs on the background thread. The
 * last test checks EventTracker's once-per-type recording and replay to a listener.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventPipelineTest
{
    private AppContext context;
    private DatabaseProvider storage;

    @Before
    public void setUp() throws Exception
    {
        context = new AppContext(RuntimeEnvironment.getApplication());
        storage = StorageFactory.open(RuntimeEnvironment.getApplication(), StorageNames.PRIMARY, ThreadPools.common);
    }

    @After
    public void tearDown()
    {
        storage.close();
    }

    /**
     * restart and then markReady run before any event is sent, the same order the engine tests
     * use.
     */
    private EventManager start()
    {
        EventQueue queue = EventQueue.create(storage, context, ThreadPools.eventQueuePool);
        EventManager manager = new EventManager(storage, new ConfigStore(storage, context), new UploadClient(storage, context),
            new ObserverRegistry(), context, queue, new Executor(ThreadPools.eventManagerPool));
        manager.restart();
        manager.markReady();
        return manager;
    }

    private <T> T onWorker(Callable<T> job) throws Exception
    {
        FutureTask<T> task = new FutureTask<>(job);
        context.getBackgroundThread().post(task);
        return task.get();
    }

    /**
     * Waits behind queued work on the event manager pool and then on the background thread, in
     * that order.
     */
    private void settle() throws Exception
    {
        FutureTask<Void> barrier = new FutureTask<>(() -> null);
        ThreadPools.eventManagerPool.execute(barrier);
        barrier.get();
        onWorker(() -> null);
    }

    private List<JSONObject> pending(final EventManager manager) throws Exception
    {
        settle();
        return onWorker(manager::pendingEvents);
    }

    /**
     * Counts stored rows inside a read transaction, ending it in finally even when getCount
     * throws.
     */
    private int stored() throws Exception
    {
        settle();
        SessionStore store = storage.getStorage().beginRead();
        try
        {
            return store.getCount();
        }
        finally
        {
            store.end();
        }
    }

    private static HttpURLConnection connection() throws Exception
    {
        // connect and disconnect do nothing, so handleResponse gets a connection that performs no
        // network I/O.
        return new HttpURLConnection(new URL("http://localhost/"))
        {
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        };
    }

    @Test
    public void eventsAreNumberedStampedAndStoredAcrossRestart() throws Exception
    {
        EventManager manager = start();
        Map<String, Object> params = Collections.singletonMap("v", (Object) 2.5);
        // The plain event is not stored on its own. After two sendWithParams calls, all three
        // events are in storage.
        manager.sendEvent("a", params);
        assertEquals(0, stored());
        manager.sendWithParams("b", EventKey.k, params);
        manager.sendWithParams("c", EventKey.k, params);
        assertEquals(3, stored());

        List<JSONObject> events = pending(manager);
        assertEquals("a", events.get(0).getString("name"));
        assertEquals(2.5, events.get(0).getJSONObject("params").getDouble("v"), 0);
        // Sequence numbers start at 1 and rise by one, and each event's timestamp is strictly
        // later than the one before.
        for (int i = 0; i < 3; i++)
        {
            assertEquals(i + 1, Constants.readSequence(events.get(i)));
            if (i > 0)
            {
                assertTrue(Constants.readTimestamp(events.get(i)) > Constants.readTimestamp(events.get(i - 1)));
            }
        }

        // A new manager over the same database continues the numbering: the event sendSync adds is
        // fourth and carries sequence 4.
        EventManager restarted = start();
        restarted.sendSync();
        events = pending(restarted);
        assertEquals(4, Constants.readSequence(events.get(3)));
    }

    @Test
    public void clockMovedBackRecordsTimesEventFirst() throws Exception
    {
        EventManager manager = start();
        manager.sendHeartbeat();
        long now = System.currentTimeMillis();
        // The event's wall time is set two minutes before now, while the heartbeat before it
        // carries the current time.
        manager.prepareAndSubmit(NamedParams.builder().setName("late").setWallTime(now - 120000), RequestType.IMMEDIATE);
        List<JSONObject> events = pending(manager);
        // Three events come back: the heartbeat; a type-7 event whose "new" field is the late time
        // and whose "previous" field is within the last minute; and "late", stamped one
        // millisecond after its wall time.
        assertEquals(3, events.size());
        assertEquals(7, events.get(1).getInt("type"));
        assertEquals(now - 120000, events.get(1).getLong("new"));
        assertTrue(events.get(1).getLong("previous") > now - 60000);
        assertEquals("late", events.get(2).getString("name"));
        assertEquals(now - 120000 + 1, Constants.readTimestamp(events.get(2)));
    }

    @Test
    public void thousandEventsWriteConfigRequestThenStop() throws Exception
    {
        EventManager manager = start();
        // 1002 sends leave 1001 pending: the first 1000 events, then a type-12 event reporting a
        // count of 1000. The remaining sends add nothing.
        for (int i = 0; i < 1002; i++)
        {
            manager.sendEvent("e", new HashMap<String, Object>());
        }
        List<JSONObject> events = pending(manager);
        assertEquals(1001, events.size());
        JSONObject last = events.get(1000);
        assertEquals(12, last.getInt("type"));
        assertEquals(1000, last.getInt("count"));
    }

    @Test
    public void responseRemovesBatchAndReportsSequenceMismatch() throws Exception
    {
        final EventManager manager = start();
        // sendSync and sendIds give a batch of two events. After handleResponse on that batch, one
        // type-8 event remains, with "last" set to 2.
        manager.sendSync();
        manager.sendIds(-1, Collections.singleton(7L));
        final List<JSONObject> batch = pending(manager);
        assertEquals(2, batch.size());
        final HttpURLConnection connection = connection();
        onWorker(() -> { manager.handleResponse(batch, connection); return null; });
        List<JSONObject> left = pending(manager);
        assertEquals(1, left.size());
        assertEquals(8, left.get(0).getInt("type"));
        assertEquals(2, left.get(0).getLong("last"));

        final List<String> seen = new ArrayList<>();
        context.getEventTracker().setListener((name, properties) -> seen.add(name));
        assertTrue(seen.isEmpty());
        // A batch carrying sequence 99 makes handleResponse report SEQUENCE_MISMATCH through the
        // AppContext event tracker. The empty list before shows that setting the listener replayed
        // nothing.
        final List<JSONObject> ahead = Collections.singletonList(new JSONObject().put("seq", 99));
        onWorker(() -> { manager.handleResponse(ahead, connection); return null; });
        assertEquals(Collections.singletonList(EventType.SEQUENCE_MISMATCH.getName()), seen);
    }

    @Test
    public void trackerRecordsEachTypeOnceAndReplays()
    {
        EventTracker tracker = new EventTracker();
        // The second JSON_ERROR is dropped: setting the listener replays only the first, with n =
        // 1.
        tracker.trackWithProperties(EventType.JSON_ERROR, Collections.singletonMap("n", (Object) 1));
        tracker.trackWithProperties(EventType.JSON_ERROR, Collections.singletonMap("n", (Object) 2));
        final Map<String, Object> seen = new HashMap<>();
        tracker.setListener((name, properties) -> seen.put(name, properties.get("n")));
        assertEquals(Collections.singletonMap(EventType.JSON_ERROR.getName(), (Object) 1), seen);
        tracker.track(EventType.PARSE_ERROR);
        // PARSE_ERROR reaches the current listener at once. Setting a second listener replays
        // nothing, since any call would clear the map, so both entries remain.
        tracker.setListener((name, properties) -> seen.clear());
        assertEquals(2, seen.size());

        // an event tracked while the recorded ones are handed on reaches the listener once
        final EventTracker replaying = new EventTracker();
        replaying.track(EventType.JSON_ERROR);
        replaying.track(EventType.PARSE_ERROR);
        final List<String> told = new ArrayList<>();
        // The listener tracks RESULT on every call. Over three calls, RESULT reaches it only once,
        // so tracking during the replay neither loops nor repeats.
        replaying.setListener((name, properties) -> { told.add(name); replaying.track(EventType.RESULT); });
        assertEquals(3, told.size());
        assertEquals(1, Collections.frequency(told, EventType.RESULT.getName()));
    }
}
