/*
 * Assigns sequence numbers and strictly increasing timestamps to outgoing requests, queues the
 * built records and reconciles the stored backlog after an upload response. The send methods pass
 * a builder to submit, which stamps time and settings; enqueue then schedules a PrepareTask on the
 * executor, which reaches dispatchRequest through callDispatchRequest on the background thread.
 * There the request gets its sequence, is built, added to eventQueue and sent. The constructor
 * restores sequenceNumber, lastTimestamp, batchCount and settings from the last stored event, and
 * the instance lock guards them. handleResponse removes an acknowledged batch and recomputes
 * batchCount from storage plus queue.
 */
package com.apptimize;

import android.os.SystemClock;
import android.text.format.DateUtils;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EventManager
{
    /**
     * Filled once at class load; indexes pick log messages, map keys, the listener binding name, a
     * response header name and a date pattern.
     */
    static final String[] strings;

    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };

        strings = new String[encoded.length];

        for (int index = 0; index < encoded.length; index++)
        {
            // Each decoded entry keeps the index of its encoded source, so lookups by position
            // stay aligned.
            strings[index] = decode(encoded[index]);
        }
    }

    private static final String tag = EventManager.class.getSimpleName();

    private final DatabaseProvider storageProvider;

    private final ConfigStore configProvider;

    private final UploadClient uploadClient;

    /**
     * Volatile so a shutdown on one thread is seen on others; once true, submit, prepareAndSubmit,
     * sendTimes and dispatchRequest return at once.
     */
    private volatile boolean stopped;

    /**
     * Last sequence handed out; stampSequence gives sequenceNumber + 1, so the first request after
     * an empty store gets 1.
     */
    private long sequenceNumber;

    /**
     * Value right after construction, put in mismatch reports to show how far the counter moved
     * this session.
     */
    private long initialSequenceNumber;

    /**
     * Highest timestamp assigned so far; stampRequest never gives a request a timestamp at or
     * below it.
     */
    private long lastTimestamp;

    /**
     * Pending record count: raised on each dispatch, reset from pendingCount after each response,
     * and compared with 1000 to switch to a config record.
     */
    private int batchCount;

    /**
     * Settings of the last dispatched or committed record; null until one exists.
     */
    private Map<String, Object> settings;

    /**
     * Wall clock minus time since boot, fixed at class load; for example a wall time of 1,000,000
     * ms with 400,000 ms elapsed gives 600,000.
     */
    private static final long timeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    private final Executor executor;

    /**
     * Reflects only the most recently enqueued request, true just for type 14; while true,
     * sendBatch drops batches.
     */
    private boolean throttled;

    Listener listener;

    private final EventQueue eventQueue;

    /**
     * Replaced by restart and counted down once by markReady.
     */
    CountDownLatch readyLatch;

    final AppContext sessionContext;

    public EventManager(DatabaseProvider storageProvider, ConfigStore configProvider, UploadClient uploadClient, ObserverRegistry registry, AppContext sessionContext, EventQueue eventQueue, Executor executor)
    {
        this.stopped = false;
        throttled = false;
        readyLatch = new CountDownLatch(1);

        this.storageProvider = storageProvider;
        this.configProvider = configProvider;
        this.uploadClient = uploadClient;

        sequenceNumber = 0;
        lastTimestamp = 0;
        batchCount = 0;

        this.sessionContext = sessionContext;
        this.eventQueue = eventQueue;
        this.executor = executor;

        try
        {
            // Binds strings[15] to the private dispatchRequest, run on the session's background
            // thread; if the method lookup fails, the error is logged and listener stays null.
            listener = new ListenerBuilder(this)
                .bind(strings[15], EventManager.class.getDeclaredMethod("dispatchRequest", Observer.class, RequestType.class))
                .build(sessionContext.getBackgroundThread());
        }
        catch (NoSuchMethodException e)
        {
            ApptimizeLog.errorSystemWithThrowable(tag, strings[17], e);
        }

        // Counters are restored from the last stored event inside a read transaction.
        SessionStore store = storageProvider.getStorage().beginRead();

        try
        {
            JSONObject existingSequence = store.getLastEvent();
            int storageCount = store.getCount();

            store.markSuccessful();

            // With no stored event the counters stay at 0 and settings stays null.
            if (existingSequence != null)
            {
                sequenceNumber = Constants.readSequence(existingSequence);
                lastTimestamp = Constants.readTimestamp(existingSequence);
                settings = Collections.unmodifiableMap(new HashMap<>(Constants.readSettings(existingSequence)));
                batchCount = storageCount;
            }
        }
        catch (JSONException e)
        {
            ApptimizeLog.errorSystemWithThrowable(tag, strings[16], e);
        }
        finally
        {
            // In finally, so the read ends even when a JSONException is caught or another
            // exception escapes.
            store.end();
        }

        // Taken after the restore, so mismatch reports measure from the session's starting point.
        initialSequenceNumber = sequenceNumber;

        registry.attach(this);
    }

    // Reverses the XOR with a repeating five-value key.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();

        for (int index = 0; index < chars.length; index++)
        {
            int key;

            // The key cycles every five characters; index 7 gives 7 % 5 = 2, so key 67.
            switch (index % 5)
            {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 118;
                    break;
            }

            chars[index] = (char) (chars[index] ^ key);
        }

        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Synchronized so it cannot interleave with a dispatch; PrepareTasks already queued still
     * reach dispatchRequest and return early.
     */
    public synchronized void shutdown()
    {
        stopped = true;
        eventQueue.stop();
    }

    public void restart()
    {
        // The fresh latch exists before StartTask is scheduled, so a later markReady releases it,
        // not the one already released.
        readyLatch = new CountDownLatch(1);
        executor.execute(new StartTask(this));
    }

    public void markReady()
    {
        readyLatch.countDown();
    }

    private synchronized void dispatchRequest(Observer<?, ?> request, RequestType requestType)
    {
        if (stopped)
        {
            return;
        }

        // checkThread enforces that dispatch runs on the background thread.
        sessionContext.getBackgroundThread().checkThread();

        // Sequences are given here, at dispatch, so numbers follow dispatch order rather than
        // submit order.
        stampSequence(request);

        Constants updatedConfig = request.build();

        int type = updatedConfig.getType();

        // Reached when the built record reports a sequence above the counter just advanced, for
        // example 42 against 41; the mismatch is tracked and logged and dispatch goes on.
        if (sequenceNumber < updatedConfig.sequence)
        {
            Map<String, Object> errorDetails = new HashMap<>();

            errorDetails.put(strings[6], strings[0]);
            errorDetails.put(strings[1], initialSequenceNumber);
            errorDetails.put(strings[4], sequenceNumber);
            errorDetails.put(strings[8], batchCount);
            errorDetails.put(strings[7], updatedConfig.sequence);

            sessionContext.getEventTracker().trackWithProperties(EventType.SEQUENCE_MISMATCH, errorDetails);

            ApptimizeLog.error(tag, strings[5] + errorDetails);
        }

        // At exactly 1000 pending, any request but type 12 is replaced by a config record from
        // fetchConfig carrying the count, and the original is not queued; above 1000 every request
        // is dropped with a warning and batchCount stops growing.
        if ((batchCount == 1000) && (type != 12))
        {
            updatedConfig = fetchConfig(batchCount);
        }
        else
        {
            if (batchCount > 1000)
            {
                ApptimizeLog.warningSystem(tag, strings[2]);
                return;
            }
        }

        validateConfig(updatedConfig);

        eventQueue.add(updatedConfig);

        try
        {
            // A JSON serialization failure is only logged; the record is already in eventQueue.
            uploadClient.send(updatedConfig.toJson());
        }
        catch (JSONException e)
        {
            ApptimizeLog.warningWithThrowable(tag, strings[3], e);
        }

        // Counted even when the send failed, since the record is queued.
        ++batchCount;

        settings = updatedConfig.settings();

        // IMMEDIATE flushes the queue now; BATCHED leaves records for a later flush or write.
        if (requestType == RequestType.IMMEDIATE)
        {
            eventQueue.flush();
        }
    }

    protected synchronized void enqueue(Observer<?, ?> request, RequestType requestType)
    {
        // build runs here only to read the type; dispatchRequest builds the request again after
        // stamping its sequence.
        if (request.build().getType() == 14)
        {
            throttled = true;
        }
        else
        {
            throttled = false;
        }

        RequestTracker.track(request);

        // Dispatch happens later on the executor, so callers return before any sequence is
        // assigned.
        executor.execute(new PrepareTask(this, request, requestType));
    }

    /**
     * Only logs: when settings exist and differ from the record's, unless the record is named
     * strings[13] or has sequence 1; nothing is changed or rejected.
     */
    private synchronized void validateConfig(Constants config)
    {
        sessionContext.getBackgroundThread().checkThread();

        if (settings != null)
        {
            if (!DeepEquality.mapsEqual(config.settings(), settings))
            {
                if (!config.getName().equals(strings[13]))
                {
                    if (config.sequence != 1)
                    {
                        ApptimizeLog.info(tag, strings[14]);
                    }
                }
            }
        }
    }

    protected synchronized void sendWithParams(String event, EventKey key, Map<String, Object> params)
    {
        // Each send method builds one request and hands it to submit; the request type decides
        // whether dispatch flushes the queue.
        submit(EventWithKeyBuilder.builder().setName(event).key(key).setParams(params), RequestType.IMMEDIATE);
    }

    protected synchronized void sendEvent(String event, Map<String, Object> params)
    {
        submit(NamedParams.builder().setName(event).setParams(params), RequestType.BATCHED);
    }

    protected synchronized void sendTimestamp(long timestamp)
    {
        submit(TimeBuilder.builder().time(timestamp), RequestType.IMMEDIATE);
    }

    protected synchronized void sendHeartbeat()
    {
        submit(HeartbeatBuilder.builder(), RequestType.BATCHED);
    }

    protected synchronized void sendSync()
    {
        submit(SyncBuilder.builder(), RequestType.IMMEDIATE);
    }

    protected synchronized void sendIds(int limit, Set<Long> ids)
    {
        submit(EventQuery.builder().limit(limit).ids(ids), RequestType.IMMEDIATE);
    }

    /**
     * Reports a backward clock jump, with previousTimestamp being the value the next request would
     * otherwise have got; for lastTimestamp 500,000 and timestamp 430,000 it sends 500,001 and
     * 430,000.
     */
    private synchronized void sendTimes(long timestamp, long elapsedRealtime)
    {
        if (stopped)
        {
            return;
        }

        TimesBuilder timesRequest = TimesFactory.builder();

        long previousTimestamp = lastTimestamp + 1;

        timesRequest.setTimestamp(timestamp);

        // Lowered before stampRequest resumes, so the request that triggered the report gets
        // timestamp + 1, not a value above the old maximum.
        lastTimestamp = timestamp;

        timesRequest.setElapsedRealtime(elapsedRealtime);
        timesRequest.setClockOffset(timeOffset);

        attachSettings(timesRequest);

        timesRequest
            .previousTimestamp(previousTimestamp)
            .newTimestamp(timestamp);

        // Goes straight to enqueue, not submit, so it is not stamped again; its sequence is still
        // given at dispatch.
        enqueue(timesRequest, RequestType.BATCHED);
    }

    /**
     * Builds a config record with current time, settings, the next sequence and the pending count;
     * this uses up a sequence number.
     */
    private synchronized Constants fetchConfig(int eventNum)
    {
        sessionContext.getBackgroundThread().checkThread();

        ConfigRequest configRequest = ConfigFactory.builder();

        stampNow(configRequest);
        stampSequence(configRequest);

        return configRequest.count(eventNum).build();
    }

    /**
     * First and last batch sequences and the server time stay -1 when a read fails, the header is
     * missing or it cannot be parsed.
     */
    private synchronized Constants parseResponse(List<JSONObject> batch, HttpURLConnection connection)
    {
        sessionContext.getBackgroundThread().checkThread();

        long firstSequence = -1;

        try
        {
            firstSequence = Constants.readSequence(batch.get(0));
        }
        catch (JSONException e)
        {
            ApptimizeLog.errorSystemWithThrowable(tag, strings[24], e);
        }

        long sequence = -1;

        try
        {
            sequence = Constants.readSequence(batch.get(batch.size() - 1));
        }
        catch (JSONException e)
        {
            ApptimizeLog.errorSystemWithThrowable(tag, strings[20], e);
        }

        long servertime = -1;

        String timeHeader = connection.getHeaderField(strings[29]);

        if (timeHeader != null)
        {
            SimpleDateFormat formatter = new SimpleDateFormat(strings[23]);

            try
            {
                servertime = formatter.parse(timeHeader).getTime();
            }
            catch (ParseException e)
            {
                ApptimizeLog.errorWithThrowable(tag, strings[30] + timeHeader, e);
            }
        }
        else
        {
            ApptimizeLog.info(tag, strings[26]);
        }

        ResponseBuilder response = ResponseFactory.builder();

        stampNow(response);
        // The response record takes its own sequence number after the uploaded ones.
        stampSequence(response);

        Constants config = response.serverTime(servertime).firstSequence(firstSequence).lastSequence(sequence).build();

        // The response sequence is expected above the batch's last; for a last of 120, a response
        // of 121 passes and 120 is tracked and logged.
        if (sequence >= config.sequence)
        {
            Map<String, Object> errorDetails = new HashMap<>();

            errorDetails.put(strings[18], strings[27]);
            errorDetails.put(strings[22], initialSequenceNumber);
            errorDetails.put(strings[19], sequenceNumber);
            errorDetails.put(strings[28], batchCount);
            errorDetails.put(strings[21], config.sequence);

            sessionContext.getEventTracker().trackWithProperties(EventType.SEQUENCE_MISMATCH, errorDetails);

            ApptimizeLog.error(tag, strings[25] + errorDetails);
        }

        return config;
    }

    protected synchronized void sendIdSet(Set<Long> ids)
    {
        submit(IdSetBuilder.builder().ids(ids).config(configProvider.get(AttributeStore.createFilter())), RequestType.IMMEDIATE);
    }

    protected synchronized void sendBatch(List<Component> batch)
    {
        // While throttled the batch is dropped with a debug log, not queued.
        if (throttled)
        {
            ApptimizeLog.debug(tag, strings[12]);
            return;
        }

        submit(BatchBuilder.builder().events(batch), RequestType.BATCHED);
    }

    protected synchronized void onBatchSent(List<Component> batch)
    {
    }

    /**
     * Stamps with the current clock, unlike prepareAndSubmit, which keeps the request's own times.
     */
    protected synchronized void submit(Observer<?, ?> request, RequestType requestType)
    {
        if (stopped)
        {
            return;
        }

        stampNow(request);

        enqueue(request, requestType);
    }

    protected synchronized void prepareAndSubmit(Observer<?, ?> request, RequestType requestType)
    {
        if (stopped)
        {
            return;
        }

        // Times already on the request are reused, though stampRequest may still raise the ordered
        // timestamp above them.
        stampWithTimes(request, request.getWallTime(), request.getElapsedRealtime());

        enqueue(request, requestType);
    }

    private synchronized void stampNow(Observer<?, ?> request)
    {
        stampWithTimes(request, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    private synchronized void stampWithTimes(Observer<?, ?> request, long timestamp, long elapsedRealtime)
    {
        stampRequest(request, timestamp, elapsedRealtime);
        attachSettings(request);
    }

    // Timestamps are kept strictly increasing; a clock moved back by a minute or more is reported first.
    private synchronized void stampRequest(Observer<?, ?> request, long timestamp, long elapsedRealtime)
    {
        // A minute is 60,000 ms; with lastTimestamp 1,000,000, a timestamp of 940,000 is reported
        // while 940,001 is not but becomes 1,000,001.
        if (timestamp <= lastTimestamp - DateUtils.MINUTE_IN_MILLIS)
        {
            sendTimes(timestamp, elapsedRealtime);
        }

        // Wall time always keeps the raw clock value, even when the ordered timestamp is adjusted.
        request.setWallTime(timestamp);

        if (timestamp > lastTimestamp)
        {
            request.setTimestamp(timestamp);
            lastTimestamp = timestamp;
        }
        else
        {
            // A time at or below the last one becomes last + 1; two requests at 5,000 get 5,000
            // and 5,001.
            request.setTimestamp(lastTimestamp + 1);
            lastTimestamp += 1;
        }

        request.setElapsedRealtime(elapsedRealtime);
        request.setClockOffset(timeOffset);
    }

    private synchronized void attachSettings(Observer<?, ?> request)
    {
        // Settings are fetched again for every request.
        request.setConfig(configProvider.get(AttributeStore.createFilter()));
    }

    private synchronized void stampSequence(Observer<?, ?> request)
    {
        request.setSequence(sequenceNumber + 1);
        ++sequenceNumber;
    }

    protected synchronized List<JSONObject> pendingEvents()
    {
        sessionContext.getBackgroundThread().checkThread();

        // The queue is flushed before the stored events are read.
        eventQueue.flush();

        SessionStore store = storageProvider.getStorage().beginRead();

        List<JSONObject> batch = new ArrayList<>();

        try
        {
            batch = store.getEvents();

            store.markSuccessful();
        }
        finally
        {
            store.end();
        }

        return batch;
    }

    protected synchronized boolean hasPendingEvents()
    {
        // Off the background thread it returns false without calling pendingCount, whose
        // checkThread is never reached.
        return (sessionContext.getBackgroundThread().isCurrentThread() && (pendingCount() != 0));
    }

    protected synchronized int pendingCount()
    {
        sessionContext.getBackgroundThread().checkThread();

        SessionStore store = storageProvider.getStorage().beginRead();

        int storageCount = 0;

        try
        {
            storageCount = store.getCount();

            store.markSuccessful();
        }
        finally
        {
            store.end();
        }

        // Stored records plus those still held in the in-memory queue.
        return storageCount + eventQueue.size();
    }

    protected  synchronized void handleResponse(List<JSONObject> batch, HttpURLConnection connection)
    {
        sessionContext.getBackgroundThread().checkThread();

        Constants config = parseResponse(batch, connection);

        Boolean committed = false;

        // Removal, the optional config record and the queue write share one write transaction.
        BatchStore store = storageProvider.getStorage().beginWrite();

        try
        {
            store.removeEvents(batch);
            int eventNum = store.getCount() + eventQueue.size();

            // Remaining plus uploaded should equal batchCount; 30 remaining and 20 uploaded
            // against 50 pass, while a difference is only logged.
            if ((eventNum + batch.size()) != batchCount)
            {
                ApptimizeLog.warning(tag, strings[10] + eventNum + strings[9] + batch.size() + strings[11] + batchCount);
            }

            // At exactly 1000 remaining, the response record is replaced by a config record; above
            // 1000 nothing is added.
            if (eventNum == 1000)
            {
                config = fetchConfig(eventNum);
            }
            else
            {
                if (eventNum > 1000)
                {
                    config = null;
                }
            }

            if (config != null)
            {
                validateConfig(config);

                eventQueue.add(config);
                settings = config.settings();
            }

            eventQueue.writeTo(store);

            store.markSuccessful();

            committed = true;
        }
        finally
        {
            store.end();

            // onCommitted runs only when markSuccessful was reached; if anything threw earlier,
            // the queue is left as it was.
            if (committed)
            {
                eventQueue.onCommitted();
            }

            // In finally, so batchCount is resynchronized even after a failed write, through a
            // fresh read opened after the write ended.
            batchCount = pendingCount();
        }
    }

    // Lets PrepareTask run the private dispatch step.
    static void callDispatchRequest(EventManager manager, Observer request, RequestType requestType)
    {
        manager.dispatchRequest(request, requestType);
    }
}
