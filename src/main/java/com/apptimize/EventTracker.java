/*
 * Records analytics events so that each event type is stored once, with a copy of its properties,
 * and passes them to a single Sink listener. Events tracked before a listener exists stay in
 * recordedEvents and are replayed from a snapshot when setListener is first called, while later
 * events go straight to the listener from trackWithProperties. The instance monitor guards the map
 * and the listener field, and listener calls run outside it. When the static enabled flag is true,
 * events are still stored but are neither replayed nor forwarded.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class EventTracker {
    public interface Sink {
        void trackEventWithProperties(String name, Map<String, Object> properties);
    }

    /**
     * Keyed by event type, it holds only the first properties map recorded for each type.
     */
    private Map<EventType, Map<String, Object>> recordedEvents = new HashMap<>();
    private Sink listener;

    // Sets the listener once and hands it the events recorded so far.
    public void setListener(final Sink listener) {
        // enabled is read once before locking, so the check inside the block and any later use see
        // the same value.
        final boolean flag = com.apptimize.EventTracker.enabled;
        final Map<EventType, Map<String, Object>> recorded;
        synchronized (this) {
            // A second call returns here, so the first listener set stays for the life of the
            // tracker.
            if (this.listener != null) {
                return;
            }
            this.listener = listener;
            if (flag) {
                return;
            }
            // the events recorded until now; each later one goes to the listener from its own call
            recorded = new HashMap<EventType, Map<String, Object>>(this.recordedEvents);
        }
        // The replay runs on the copy outside the lock, so concurrent track calls do not wait on
        // listener work and cannot change the map during the iteration.
        for (Map.Entry<EventType, Map<String, Object>> entry : recorded.entrySet()) {
            listener.trackEventWithProperties(entry.getKey().getName(), entry.getValue());
            if (flag) {
                break;
            }
        }
    }

    public void track(final EventType event)
    {

        this.trackWithProperties(event, new HashMap<String, Object>());
    }

    public void trackError(final EventType event, final Exception e) {
        this.trackWithProperties(event, new ErrorProperties(this, e));
    }

    // Only the first occurrence of each event type is recorded.
    public void trackWithProperties(final EventType event, final Map<String, Object> modifiedProperties) {
        final boolean flag = com.apptimize.EventTracker.enabled;
        // The properties are copied before they are stored, so later changes the caller makes to
        // modifiedProperties do not alter what was recorded or sent.
        final Map<String, Object> map = new HashMap<String, Object>(modifiedProperties);
        synchronized (this) {
            // Tracking the same type a second time returns here, so the listener sees that type
            // once, with the first properties.
            if (this.recordedEvents.containsKey(event)) {
                return;
            }
            this.recordedEvents.put(event, map);
            if (flag) {
                return;
            }
        }
        // When no listener is set yet, the event stays only in the map until setListener replays
        // it.
        if (this.listener != null) {
            this.listener.trackEventWithProperties(event.getName(), map);
        }
    }

    public void trackName(final String name) {
        this.trackWithProperties(EventType.CUSTOM, new NameProperties(this, name));
    }

    public void trackSuccess(final String tag, final String status, final String message) {
        this.trackOutcome(tag, true, status, message);
    }

    public void trackFailure(final String tag, final String status, final String message) {
        this.trackOutcome(tag, false, status, message);
    }

    public void trackOutcome(final String tag, final boolean logStatus, final String status, final String message) {
        if (logStatus) {
            // The status warning is written only for successes, because trackFailure passes false.
            ApptimizeLog.warningSystem(tag, labels[0] + status);
        }
        if (DebugConfig.logMessages) {
            // The plain message is logged only when DebugConfig.logMessages is set, while the
            // event records only the encrypted form.
            ApptimizeLog.warningSystem(tag, labels[1] + message);
        }
        // An empty message stays empty instead of being encrypted. A null message does not equal
        // the empty string and goes to rsaEncrypt.
        String encryptedMessage = "".equals(message) ? "" : CryptoUtil.rsaEncrypt(message);
        this.trackWithProperties(EventType.RESULT, new ResultProperties(this, status, encryptedMessage));
    }

    public String getTag() {
        new TagProbe(this, null).invoke(null, "");
        return MethodLookup.lookup(TagProbe.class);
    }

    public static String getTagName() {
        return MethodLookup.lookupName(TagProbe.class);
    }

    public Object createTracker() {
        return new TagProbe(this, null);
    }

    public static boolean enabled;

    private static final String[] labels = {
        decode(""), decode("")
    };

    // Removes the XOR masking from a string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // As in the other decoders, the mask repeats every five characters.
            switch (i % 5) {
                case 0:
                    mask = 75;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 92;
                    break;
                case 3:
                    mask = 62;
                    break;
                default:
                    mask = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
