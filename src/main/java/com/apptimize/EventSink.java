/*
 * Abstract contract for an event sink. It records and logs events for a user and identity with a
 * wait time and an array of messages, reports and clears its size, accepts connection listeners,
 * and is started, flushed and stopped.
 */
package com.apptimize;

abstract class EventSink {
    abstract int size();
    abstract void clear();
    abstract void recordEvent(final String userID, final String identity, final long cacheWaitTimeMs, final Object[] messages);
    abstract void logEvent(final String userID, final String identity, final long serializeWaitTimeMs, final Object[] messages);
    abstract void addListener(final ConnectionHandler connectionHandler);
    abstract void start();
    abstract void flush();
    abstract void stop();
}
