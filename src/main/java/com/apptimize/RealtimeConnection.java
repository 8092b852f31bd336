/*
 * Manages a reconnecting transport connection to one URL through a state machine in state, changed
 * only under this object's monitor. connect moves STOPPED to STARTING and gives connectionHandler
 * to the connection monitor. startConnecting opens the transport, onConnected marks it CONNECTED
 * and notifies the listener, and onDisconnected returns to WAITING and schedules a
 * ScheduledRefreshTask three seconds out; onTimerFired then drops that timer and calls
 * startConnecting again. Incoming text or gzip-compressed binary frames are parsed as JSON and
 * handed to the listener only while CONNECTED, and send gzips outgoing JSON.
 */
package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeConnection {
	final static String TAG = RealtimeConnection.class.getSimpleName();

	/**
	 * Message texts picked by index in the log calls below, filled once by the static block.
	 */
	private static final String[] MESSAGES;

	// Decodes the XOR-masked message strings.
	static {
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
		};
		MESSAGES = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			// Each character is XORed with one of five masks chosen by its index modulo 5, so the
			// pattern repeats every five characters; index 7 uses the case for 7 % 5 = 2.
			for(int j = 0; j < chars.length; j++) {
				int mask;
				switch(j % 5) {
				case 0:
					mask = 126;
					break;
				case 1:
					mask = 33;
					break;
				case 2:
					mask = 100;
					break;
				case 3:
					mask = 28;
					break;
				default:
					mask = 9;
					break;
				}
				chars[j] = (char)(chars[j] ^ mask);
			}
			MESSAGES[i] = new String(chars).intern();
		}
	}

	/**
	 * Delayed task wrapping a TimerCallback2, made from the same timer provider as the retry
	 * timer.
	 */
	final DelayedTask subscription;
	/**
	 * Starts STOPPED; every method reads and writes it under this object's lock except
	 * isConnected.
	 */
	ConnectionState state = ConnectionState.STOPPED;

	private final Transport webSocket;
	private final AppContext services;
	private final ConnectionHandler connectionHandler;
	private final TimerProvider timerProvider;
	private final String url;
	
	/**
	 * Set once by start; a second start throws while it is non-null.
	 */
	private Lifecycle listener;
	/**
	 * Pending retry timer; replaced on each disconnect, cleared when it fires or when timers stop.
	 */
	private Timer timer = null;
	/**
	 * True from the first failure in a connect cycle until onConnected succeeds, so repeated
	 * failures log only once.
	 */
	private boolean reconnecting = false;

	public RealtimeConnection(String url, RequestFactory requestFactory, AppContext services) {
		connectionHandler = new ConnectionCallbacks(this);

		this.url = url;
		this.services = services;
		this.timerProvider = services.getTimerProvider();

		URI uri = URI.create(url);
		List<Pair<String, String>> headers = Collections.emptyList();

		HttpRequest httpRequest = new HttpRequest(this);

		webSocket = requestFactory.createTransport(uri, httpRequest, headers);

		subscription = services.getTimerProvider().createDelayedTask(new TimerCallback2(this));
	}


	/**
	 * Throws IllegalStateException if a listener is already set, so an instance can be started
	 * only once; with connectNow false, connect must be called later.
	 */
	public void start(Lifecycle listener, boolean connectNow) {
		synchronized(this) {
			if(this.listener != null) {
				throw new IllegalStateException(MESSAGES[8]);
			}
			this.listener = listener;

			if(connectNow) {
				connect();
			}
		}
	}

	final void startConnecting() {
		synchronized(this) {
			// A call outside WAITING is logged but still goes ahead unless the connection is
			// STOPPED.
			if(state != ConnectionState.WAITING) {
				ApptimizeLog.warningRemote(TAG, MESSAGES[19] + state);
			}
			if(state == ConnectionState.STOPPED) {
				ApptimizeLog.debugRemote(TAG, MESSAGES[20]);
				return;
			}

			// State is set before opening, so a connect callback sees CONNECTING.
			state = ConnectionState.CONNECTING;
			webSocket.open();
		}
	}

	final void onConnected() {
		synchronized(this) {
			// A connection that completes after a stop is closed at once; one completing during
			// CLOSING is left to the close already in progress.
			if(state == ConnectionState.STOPPED) {
				webSocket.close();
				return;
			}
			if(state == ConnectionState.CLOSING) {
				return;
			}
			if(state != ConnectionState.CONNECTING) {
				ApptimizeLog.warningRemote(TAG, MESSAGES[5] + state);
			}
			// Clearing reconnecting lets the next failure log a warning again.
			reconnecting = false;
			state = ConnectionState.CONNECTED;
			Tracker.onOpen();
		}
		// The log and listener.open run after the lock is released, so the listener's handler does
		// not hold this object's monitor.
		ApptimizeLog.debugSystemRemote(TAG, MESSAGES[6]);
		listener.open();
	}


	void handleTextMessage(String message) {
		synchronized(this) {
			// Frames arriving in any state but CONNECTED are logged and dropped.
			if(state != ConnectionState.CONNECTED) {
				ApptimizeLog.debugRemote(TAG, MESSAGES[13] + message);
				return;
			}
		}
		try {
			// Bad JSON is logged and the message discarded, so the listener only receives parsed
			// objects.
			JSONObject allMessages = new JSONObject(message);
			Tracker.onMessage("", allMessages);
			listener.write(allMessages);
		}
		catch(JSONException ex) {
			ApptimizeLog.errorRemoteWithThrowable(TAG, MESSAGES[12], ex);
		}
	}


	void handleBinaryMessage(byte[] message) {
		synchronized(this) {
			if(state != ConnectionState.CONNECTED) {
				ApptimizeLog.debugRemote(TAG, MESSAGES[16]);
				return;
			}
		}
		try {
			// Binary frames carry gzip-compressed JSON text; a decompression or parse error is
			// logged and the frame discarded.
			String allMessages = CryptoUtil.gzipDecompress(message);
			JSONObject allMessagesJson = new JSONObject(allMessages);
			Tracker.onMessage("", allMessagesJson);
			listener.write(allMessagesJson);
		}
		catch(IOException ex) {
			ApptimizeLog.errorRemote(TAG, MESSAGES[15]);
		}
		catch(JSONException ex) {
			ApptimizeLog.errorRemoteWithThrowable(TAG, MESSAGES[14], ex);
		}
	}


	/**
	 * Logs a reconnect warning once per failure streak: nothing while CLOSING or STOPPED, nothing
	 * again once reconnecting is set and a retry is CONNECTING; a drop from CONNECTED logs and
	 * sets reconnecting, then a failed retry stays silent.
	 */
	private synchronized void logUnexpectedState() {
		if(state == ConnectionState.CLOSING) {
			return;
		}
		if(state == ConnectionState.STOPPED) {
			return;
		}
		if(reconnecting && state == ConnectionState.CONNECTING) {
			return;
		}
		reconnecting = true;
		String reconnectStart = state == ConnectionState.CONNECTING ? MESSAGES[9] : MESSAGES[10];
		ApptimizeLog.warningSystemRemote(TAG, reconnectStart + MESSAGES[11]);
	}

	void onDisconnected(int code, String reason) {
		// The listener is captured under the lock so its close runs in finally after the lock is
		// released, including on the early STOPPED return.
		Lifecycle lis = null;
		try {
			synchronized(this) {
				lis = listener;
				if(state == ConnectionState.STOPPED) {
					stopTimers();
					return;
				}

				logUnexpectedState();

				state = ConnectionState.WAITING;
				// Any earlier retry timer is cancelled before the new one is made, so only the
				// newest stays scheduled.
				if(timer != null) {
					timer.cancel();
				}
				timer = timerProvider.createTimer();
				// Retry after three seconds
				timer.schedule(new ScheduledRefreshTask(this), 3000l);
			}
		}
		finally {
			if(lis != null) {
				lis.close();
			}
		}
	}


	/**
	 * Drops the fired timer, then retries; startConnecting re-enters this monitor, which Java's
	 * reentrant locks allow.
	 */
	final void onTimerFired() {
		synchronized(this) {
			if(timer != null) {
				timer.cancel();
			}
			timer = null;

			startConnecting();
		}
	}

	/**
	 * Debug-logs errors during CLOSING or STOPPED, warns once per streak while CONNECTING, and
	 * reports any other state as an error with its throwable.
	 */
	private synchronized void reportError(Exception ex) {
		if(state == ConnectionState.CLOSING) {
			ApptimizeLog.debugRemoteWithThrowable(TAG, MESSAGES[0], ex);
			return;
		}
		if(state == ConnectionState.STOPPED) {
			ApptimizeLog.debugRemoteWithThrowable(TAG, MESSAGES[0], ex);
			return;
		}

		if(state == ConnectionState.CONNECTING) {
			if(reconnecting) {
				return;
			}
			reconnecting = true;
			ApptimizeLog.warningSystemRemote(TAG, MESSAGES[2]);
			return;
		}
		ApptimizeLog.errorSystemRemoteWithThrowable(TAG, MESSAGES[1], ex);
	}

	/**
	 * Every error is logged first, then close picks the shutdown path from the current state.
	 */
	void onError(Exception ex) {
		reportError(ex);
		close();
	}

	/**
	 * Unsynchronized read; state can change right after it returns.
	 */
	public boolean isConnected() {
		return state == ConnectionState.CONNECTED;
	}

	/**
	 * From CONNECTING it moves to CLOSING and calls onDisconnected directly with a sentinel code,
	 * which sets WAITING and schedules a retry; from CONNECTED it moves to CLOSING and closes the
	 * transport; STOPPED does nothing and other states are only logged.
	 */
	public void close() {
		synchronized(this) {
			if(state == ConnectionState.STOPPED) {
				return;
			}
			if(state == ConnectionState.CONNECTING) {


				Tracker.onClose();

				state = ConnectionState.CLOSING;

				onDisconnected(-1234567, MESSAGES[4]);
				return;
			}
			if(state == ConnectionState.CONNECTED) {

				Tracker.onClose();

				state = ConnectionState.CLOSING;
				webSocket.close();
				return;
			}
			ApptimizeLog.debugRemote(TAG, MESSAGES[3]);
		}
	}

	/**
	 * Unlike close, sets STOPPED whatever the state, so later disconnects stop timers instead of
	 * retrying and late connects are closed at once.
	 */
	public void forceClose() {
		synchronized(this) {
			Tracker.onClose();

			webSocket.close();
			state = ConnectionState.STOPPED;
		}
	}


	/**
	 * Only from STOPPED: moves to STARTING and starts the connection monitor; any other state logs
	 * a warning and returns.
	 */
	public void connect() {
		synchronized(this) {
			if(state != ConnectionState.STOPPED) {
				ApptimizeLog.warningRemote(TAG, MESSAGES[7]);
				return;
			}
			state = ConnectionState.STARTING;

			startTimers();
		}
	}

	final void startTimers() {
		services.getConnectionMonitor().setHandler(connectionHandler);
		services.getConnectionMonitor().start();
	}

	/**
	 * Called from onDisconnected under the lock; cancels any pending retry and stops the
	 * connection monitor.
	 */
	final void stopTimers() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		services.getConnectionMonitor().stop();
	}

	public void send(JSONObject message) {
		synchronized(this) {
			// Only the state check is locked; compression and webSocket.send run after the lock is
			// released.
			if(state != ConnectionState.CONNECTED) {
				ApptimizeLog.warningRemote(TAG, MESSAGES[17] + message.toString());
				return;
			}
		}
		Tracker.onMessage("",  message);
		try {
			// The JSON text goes out as one gzip-compressed binary payload; a compression error is
			// logged and the message dropped.
			byte[] compressed = CryptoUtil.gzipCompress(message.toString());
			webSocket.send(compressed);
		}
		catch(IOException ex) {
			ApptimizeLog.errorRemoteWithThrowable(TAG, MESSAGES[18], ex);
		}
	}

	String getUrl() {
		return url;
	}

}
