/*
 * Tracks whether the app has any started Activity and tells listeners when it moves to the
 * foreground or to the background. Callbacks registered with the ActivityMonitor feed addActivity
 * and removeActivity. Adding the first activity moves state to FOREGROUND, and removing the last
 * one sets BACKGROUND_PENDING and schedules a delayed task built with a TimerCallback on this
 * tracker. notifyBackgrounded finishes the move only if state is still pending. State changes
 * happen under the object lock, while listeners are called outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements Listenable {
	private static final String tag = ForegroundTracker.class.getSimpleName();

	private static final String[] strings;

	static {
		String[] s = new String[]{"", ""};
		// Unmask the stored literals with a repeating five-value XOR key
		for (int n = 0; n < s.length; n++) {
			char[] chars = s[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
					case 0:
						mask = 121;
						break;
					case 1:
						mask = 125;
						break;
					case 2:
						mask = 118;
						break;
					case 3:
						mask = 126;
						break;
					default:
						mask = 22;
						break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			s[n] = new String(chars).intern();
		}
		strings = s;
	}

	/**
	 * CopyOnWriteArrayList lets the notification loops iterate without the lock while addListener
	 * runs at the same time.
	 */
	private List<ListenerEntry> listeners = new CopyOnWriteArrayList<ListenerEntry>();

	private DelayedTask scheduler;
	private final ConfigCache eventContext;

	private ForegroundState state;
	/**
	 * Weak keys let an activity that is garbage collected drop out of the set without a matching
	 * removeActivity.
	 */
	private Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	public ForegroundTracker(ActivityMonitor lifecycleRegistry, AppContext env, ConfigCache eventContext) {
		// A single delayed task is created once and reused by every scheduleBackground call.
		scheduler = env.getTimerProvider().createDelayedTask(new TimerCallback(this));
		// Starting in BACKGROUND means the first added activity fires onActivityEvent to
		// listeners.
		state = ForegroundState.BACKGROUND;
		this.eventContext = eventContext;
		// With a null registry no callbacks are registered, and state changes only through direct
		// calls to addActivity and removeActivity.
		if (lifecycleRegistry != null) {
			lifecycleRegistry.registerCallbacks(new ActivityCallbacks(this));
		}
	}

	@Override
	public void addListener(ActivityListener listener) {
		listeners.add(new ListenerEntry(eventContext, listener));
	}

	@Override
	public synchronized boolean isForeground() {
		// BACKGROUND_PENDING still counts as foreground until the delayed task completes the move.
		return state != ForegroundState.BACKGROUND;
	}

	final void notifyBackgrounded() {
		boolean fireEvents = false;
		synchronized (this) {
			// If an activity started during the delay, state is FOREGROUND again and this call
			// does nothing, so a quick switch between activities produces no background event.
			if (state == ForegroundState.BACKGROUND_PENDING) {
				state = ForegroundState.BACKGROUND;
				fireEvents = true;
			}
		}
		if (fireEvents) {
			for (ActivityListener listener : listeners) {
				listener.onEvent();
			}
		}
	}

	private synchronized void scheduleBackground() {
		if (state == ForegroundState.BACKGROUND_PENDING || state == ForegroundState.BACKGROUND) {
			ApptimizeLog.warningSystem(tag, strings[1]);
		} else {
			state = ForegroundState.BACKGROUND_PENDING;
			// Marks the pending state before the delay, so notifyStarted can cancel the move just
			// by changing state.
			scheduler.scheduleAtLeast(600L);
		}
	}

	private void notifyStarted(Activity activity) {
		boolean fireEvents = false;
		synchronized (this) {
			// From BACKGROUND_PENDING the tracker returns to FOREGROUND without notifying, since
			// listeners never saw it go to the background.
			switch (state) {
				case FOREGROUND:
					ApptimizeLog.warningSystem(tag, strings[0]);
					break;
				case BACKGROUND_PENDING:
					state = ForegroundState.FOREGROUND;
					break;
				case BACKGROUND:
					state = ForegroundState.FOREGROUND;
					fireEvents = true;
					break;
			}
		}
		if (fireEvents) {
			for (ActivityListener listener : listeners) {
				listener.onActivityEvent(activity);
			}
		}
	}

	final void addActivity(Activity activity) {
		boolean shouldNotify;
		synchronized (this) {
			// Only the change from an empty set to a non-empty one notifies; adding further
			// activities, or the same one again, does not.
			shouldNotify = activities.isEmpty();
			activities.add(activity);
		}
		if (shouldNotify) {
			notifyStarted(activity);
		}
	}

	final void removeActivity(Activity activity) {
		boolean shouldNotify;
		synchronized (this) {
			// An activity that was never added returns early, so a stray removal cannot schedule a
			// move to the background.
			if (!activities.contains(activity)) {
				return;
			}
			activities.remove(activity);
			shouldNotify = activities.isEmpty();
		}
		if (shouldNotify) {
			scheduleBackground();
		}
	}
}
