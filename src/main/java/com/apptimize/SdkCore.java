/*
 * Runs the client side of a realtime connection: it decides when the transport may connect,
 * dispatches incoming JSON messages by their type field, and builds outgoing JSON messages. Three
 * flags gate connecting: finished, suspended and inBackground, all changed under this object's
 * lock. Outgoing messages go straight to the transport or, through enqueue, wait in a small buffer
 * until a ready message arrives and the buffer is drained. As a log sink it forwards log lines
 * through that same buffer. Every message key, type value and log text is read by index from a
 * string table built once when the class loads.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class SdkCore implements LogWriter.Sink {
    /**
     * Log tag passed to each ApptimizeLog call in this class.
     */
    static final String TAG = SdkCore.class.getSimpleName();
    /**
     * Filled once by the static initializer and then only read by index, so reordering its entries
     * changes which key, type or text each index stands for.
     */
    private static final String[] STRINGS;
    final String appKey;
    final String deviceId;
    final String environmentKey;
    AppContext provider;
    /**
     * Records actions, flushes events and supplies the attributes and experiments used to build
     * audience queries; the constructor registers a ConfigCallback on it.
     */
    private final ExperimentManager dataStore;
    private final Configuration configuration;
    /**
     * Written by setReady without taking this object's lock and read by enqueue from any thread,
     * so it is volatile to make the write visible to other threads.
     */
    private volatile boolean ready = false;
    private boolean suspended;
    /**
     * Starts true, so a new core does not connect until setInBackground(false) is called.
     */
    private boolean inBackground = true;

    /**
     * Holds messages passed to enqueue before the ready message arrives; the ready branch of
     * handleMessage drains it.
     */
    private final RingBuffer<JSONObject> pendingQueue = new RingBuffer<JSONObject>(10);
    // set while a log line is sent: the lines that sending logs are not sent again
    private final ThreadLocal<Boolean> writing = new ThreadLocal<Boolean>();

    /**
     * Set only by shutdown, and no method here resets it, so after shutdown connect never connects
     * right away and reconnect always returns early.
     */
    private boolean finished = false;
    final RealtimeConnection transport;

    /**
     * May be null; handleMessage checks it before every use and otherwise logs a remote warning
     * and drops the message.
     */
    CommandHandler commandHandler;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded once, at class load, before any instance can read STRINGS.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    /**
     * Reverses the XOR encoding of a string table entry.
     */
    private static String decode(String value) {
        // The mask cycles through five values by position: the character at index 7 uses 7 % 5 =
        // 2, so mask 55. XOR is its own inverse, so the same cycle both encodes and decodes.
        // Interning lets equal entries share one instance.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 65;
                    break;
                case 2:
                    mask = 55;
                    break;
                case 3:
                    mask = 51;
                    break;
                default:
                    mask = 82;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Only stores its arguments and registers the callback; the transport is not started until
     * connect is called. The suspended argument lets a core start suspended.
     */
    public SdkCore(String appKey,
            String deviceId,
            String environmentKey,
            RealtimeConnection transport,
            ExperimentManager dataStore,
            Configuration configuration,
            AppContext provider,
            boolean suspended) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.environmentKey = environmentKey;
        this.transport = transport;
        this.dataStore = dataStore;
        this.configuration = configuration;
        this.provider = provider;
        this.suspended = suspended;
        dataStore.addListener(new ConfigCallback(this));
    }

    /**
     * Hands a connect task to the transport; it connects right away only while the core
     * is not finished, not suspended and not in the background.
     */
    public synchronized void connect() {
        // For a new core that is not suspended, finished is false, suspended is false and
        // inBackground is still true, so connectNow is false until the app reports being in the
        // foreground.
        boolean connectNow = !finished && !suspended && !inBackground;
        transport.start(new ConnectTask(this), connectNow);
    }

    // The ready flag takes no lock: the connection clears it while holding its own lock, and this core holds its
    // lock while calling the connection, so the locks are only ever taken in that one order.
    void setReady(boolean ready) {
        this.ready = ready;
    }

    private boolean isReady() {
        return ready;
    }

    /**
     * Registers this core as a listener on the given listenable.
     */
    public void attach(Listenable listenable) {
        listenable.addListener(new ListenerAdapter(this));
    }

    public void setCommandHandler(CommandHandler commandHandler) {
        this.commandHandler = commandHandler;
    }

    /**
     * Unlike setSuspended, this has no early return for an unchanged value, so repeated calls
     * force-close or reconnect again each time.
     */
    synchronized void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
        if (inBackground) {
            disconnect();
        } else {
            reconnect();
        }
    }

    public synchronized void setSuspended(boolean suspended) {
        // Skips repeated calls with the same value, so a second suspend does not close the
        // transport again.
        if (this.suspended == suspended) {
            return;
        }
        this.suspended = suspended;
        if (suspended) {
            disconnect();
        } else {
            reconnect();
        }
    }

    /**
     * Marks the core as finished and force-closes the transport.
     */
    public synchronized void shutdown() {
        // The flag is set before closing, under this object's lock, so any later connect or
        // reconnect already sees the core as finished.
        finished = true;
        disconnect();
    }

    private void disconnect() {
        // Changes no flags; each caller sets its own flag before calling this.
        transport.forceClose();
    }

    /**
     * Any one of the three flags blocks the connect. The lock is reentrant, so callers that
     * already hold it can call this.
     */
    private synchronized void reconnect() {
        if (finished) {
            return;
        }
        if (suspended) {
            return;
        }
        if (inBackground) {
            return;
        }
        transport.connect();
    }

    /**
     * Compares the type field against table entries in a fixed order; the first match handles the
     * message and returns. The provider parameter hides the field of the same name, and only the
     * parameter is used here.
     */
    public void handleMessage(JSONObject message, AppContext provider) {
        String type = message.optString(STRINGS[60]);
        if (type == null) {
            ApptimizeLog.error(TAG, STRINGS[50]);
            transport.close();
            return;
        }
        if (type.equals(STRINGS[47])) {
            // Events are flushed first, so the handler is notified only after the flush.
            dataStore.flushEvents();
            if (commandHandler != null) {
                commandHandler.notifyChanged();
            }
            return;
        }
        if (type.equals(STRINGS[34])) {
            logResponse(message);
            return;
        }
        if (type.equals(STRINGS[55])) {
            notSupported(message);
            return;
        }
        if (type.equals(STRINGS[45])) {
            clearData();
            return;
        }
        // This type is accepted and needs no action.
        if (type.equals(STRINGS[38])) {
            return;
        }
        if (type.equals(STRINGS[54])) {
            this.configuration.reload();
            return;
        }
        if (type.equals(STRINGS[48])) {
            if (commandHandler == null) {
                ApptimizeLog.warningRemote(TAG, STRINGS[37]);
                return;
            }
            commandHandler.handleCommand(message);
            return;
        }
        if (type.equals(STRINGS[36])) {
            if (commandHandler == null) {
                ApptimizeLog.warningRemote(TAG, STRINGS[52]);
                return;
            }
            commandHandler.handleRequest(message);
            return;
        }
        if (type.equals(STRINGS[43])) {
            if (commandHandler == null) {
                ApptimizeLog.warningRemote(TAG, STRINGS[57]);
                return;
            }
            commandHandler.handleUpdate(message);
            return;
        }
        if (type.equals(STRINGS[65])) {
            if (commandHandler == null) {
                ApptimizeLog.warningRemote(TAG, STRINGS[40]);
                return;
            }
            commandHandler.handleDirective(message);
            return;
        }
        if (type.equals(STRINGS[41])) {
            if (commandHandler == null) {
                ApptimizeLog.warningRemote(TAG, STRINGS[49]);
                return;
            }
            commandHandler.applyMessage(message);
            commandHandler.notifyChanged();
            return;
        }
        if (type.equals(STRINGS[56])) {
            // Ready is set before the drain, so messages enqueued from here on are sent directly
            // instead of being added to the buffer that is being emptied.
            setReady(true);
            ReadyNotifier.notifyReady();
            flushQueue();
            return;
        }
        if (type.equals(STRINGS[46])) {
            if (commandHandler == null) {
                ApptimizeLog.warningRemote(TAG, STRINGS[42]);
                return;
            }
            commandHandler.handleInstruction(message);
            return;
        }
        if (type.equals(STRINGS[62])) {
            try {
                // The audience query is built from the data store's state at this moment. A parse
                // or condition failure only logs a warning and drops the message; the connection
                // stays open.
                ExperimentConfig serverConfig = ExperimentConfig.fromJson(message.getJSONObject(STRINGS[61]), provider);
                dataStore.recordAction(serverConfig);
                sendEvents(serverConfig.getEvents(),
                        new AudienceQuery(new Attributes(dataStore.getUserAttributes()), dataStore.getUserAttributes(),
                                dataStore.getPersistentAttributes(), dataStore.getBooleanAttributes(),
                                dataStore.getAllExperiments(), dataStore.getEventNames(),
                                EvaluationMode.DEFAULT, -1));
            } catch (ConditionException ex) {
                ApptimizeLog.warningWithThrowable(TAG, STRINGS[35], ex);
            } catch (JSONException ex) {
                ApptimizeLog.warningWithThrowable(TAG, STRINGS[64], ex);
            }
            return;
        }
        if (type.equals(STRINGS[59])) {
            sendKeys();
            return;
        }
        if (type.equals(STRINGS[53])) {
            // Code 8 shuts the core down for good and logs the transport URL only when it differs
            // from table entry 58. Any other code, such as 3, logs a warning and closes the
            // connection without setting finished.
            if (message.optInt(STRINGS[39]) == 8) {
                shutdown();
                String address = "";
                if (!STRINGS[58].equals(transport.getUrl())) {
                    address = STRINGS[51] + transport.getUrl();
                }
                ApptimizeLog.info(TAG, STRINGS[32] + address + STRINGS[33]);
                return;
            }
            ApptimizeLog.warning(TAG, STRINGS[63] + message);
            transport.close();
            return;
        }
        // An unrecognised type is logged with the whole message and the connection is closed.
        ApptimizeLog.warning(TAG, STRINGS[44] + message);
        transport.close();
    }

    public boolean isOpen() {
        return transport.isConnected();
    }

    /**
     * Wraps the payload in a message and sends it through the transport.
     */
    public void send(JSONObject payload) {
        // The payload is sent inside an envelope that carries a type key. This bypasses the ready
        // check, so it may go out before the ready message arrives. A JSON failure is logged and
        // the payload is dropped.
        JSONObject message = new JSONObject();
        try {
            message.put(STRINGS[30], STRINGS[28]);
            message.put(STRINGS[29], payload);
            transport.send(message);
        } catch (JSONException e) {
            ApptimizeLog.errorWithThrowable(TAG, STRINGS[31], e);
        }
    }

    public void enqueue(JSONObject message) {
        // queued under the queue's lock, which the drain after the ready message takes too
        synchronized (pendingQueue) {
            if (!isReady()) {
                pendingQueue.add(message);
                return;
            }
        }
        // The send happens outside the queue lock, so the transport call never holds the lock that
        // the drain needs.
        send(message);
    }

    /** Sends a log line to the dashboard on the queue. */
    @Override
    public void write(String levelTag, String tag, String message, Throwable throwable) {
        // enqueue can lead to sends that log again on the same thread; the guard drops those
        // nested lines. Because the guard is thread-local, other threads keep logging.
        if (writing.get() != null) {
            return;
        }
        JSONObject line = new JSONObject();
        line.put("level", levelTag);
        line.put("tag", tag);
        line.put("message", message);
        line.put("throwable", throwable == null ? null : throwable.toString());
        writing.set(true);
        try {
            enqueue(line);
        } finally {
            // Removed in a finally block, so an exception from enqueue cannot leave the guard set
            // and silence every later line on this thread.
            writing.remove();
        }
    }

    private void flushQueue() {
        // Each buffered message goes through send and so gets the same envelope as a direct send.
        // Nothing here checks ready; the ready branch is the only caller.
        for (JSONObject message : pendingQueue.drain()) {
            send(message);
        }
    }

    public void logResponse(JSONObject message) {
        try {
            // A message without the response key logs an error instead of failing the dispatch.
            String response = message.getString(STRINGS[67]);
            ApptimizeLog.infoSystemRemote(TAG, STRINGS[68] + response);
        } catch (JSONException ex) {
            ApptimizeLog.errorWithThrowable(TAG, STRINGS[66], ex);
        }
    }

    private void notSupported(JSONObject response) {
        throw new UnsupportedOperationException(STRINGS[0]);
    }

    private void clearData() {
        dataStore.flushEvents();
    }

    /**
     * Goes through send rather than enqueue, so the event is not held back before the ready
     * message arrives.
     */
    public void sendEvent(String eventName, EventKey key, Map<String, Object> application_data) {
        try {
            JSONObject event = new JSONObject();
            event.put(STRINGS[14], STRINGS[9]);
            event.put(STRINGS[11], eventName);
            event.put(STRINGS[10], key.getKey());
            event.put(STRINGS[12], new JSONObject(application_data));
            send(event);
        } catch (JSONException ex) {
            ApptimizeLog.error(TAG, STRINGS[13]);
        }
    }

    public void sendNotification(String notificationId) {
        try {
            JSONObject notification = new JSONObject();
            notification.put(STRINGS[6], STRINGS[8]);
            notification.put(STRINGS[7], notificationId);
            // Goes through enqueue, so before the ready message the notification waits in the
            // buffer.
            enqueue(notification);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[5]);
        }
    }

    public void sendTime(long time) {
        try {
            JSONObject timeSpent = new JSONObject();
            timeSpent.put(STRINGS[20], STRINGS[22]);
            timeSpent.put(STRINGS[21], time);
            enqueue(timeSpent);
            // Recorded only after the message has been built and enqueued; a JSON failure skips
            // the record.
            Tracker.record(STRINGS[19]);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[23]);
        }
    }

    /**
     * An empty list, or one whose entries all lack ids, still sends a message with an empty array.
     */
    public void sendEvents(List<EventEntry> events, AudienceQuery audienceQuery) {
        try {
            JSONObject registerEvents = new JSONObject();
            registerEvents.put(STRINGS[15], STRINGS[17]);
            JSONArray eventArray = new JSONArray();
            for (EventEntry event : events) {
                Long id = event.getId();
                if (id == null) {
                    // Events without an id are skipped
                    continue;
                }

                eventArray.put(new VariableMessage(this, id, event, audienceQuery));
            }
            registerEvents.put(STRINGS[18], eventArray);
            send(registerEvents);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[16]);
        }
    }

    public void sendKeys() {
        try {
            JSONObject registerKeys = new JSONObject();
            registerKeys.put(STRINGS[26], STRINGS[25]);

            JSONArray varArray = new JSONArray();

            // Only the attribute names that pass the filter are sent, not their values.
            for (String key : dataStore.getAttributes(AttributeStore.createFilter()).keySet()) {
                varArray.put(key);
            }

            registerKeys.put(STRINGS[24], varArray);
            // Passed straight to the transport, without send's envelope and without waiting for
            // ready.
            transport.send(registerKeys);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[27]);
        }
    }

    @SuppressWarnings("unchecked")
    public void sendVariableValues() {
        try {
            JSONObject variables = new JSONObject();
            variables.put(STRINGS[2], STRINGS[4]);

            JSONArray variableNames = new JSONArray();

            // Each registry value is cast to a list of variables, and each variable is added with
            // its formatted name and value.
            for (Object vars : VariableRegistry.getAll().values()) {
                for (ApptimizeVar var : (List<ApptimizeVar>) vars) {
                    String name = VariableFormatter.getName(var);
                    Object value = VariableFormatter.getValue(var);
                    variableNames.put(new VariableEntry(this, var, name, value));
                }
            }

            variables.put(STRINGS[3], variableNames);

            // Like sendKeys, this goes directly to the transport with no envelope and no ready
            // check.
            transport.send(variables);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[1]);
        }
    }
}
