/*
 * Tests the lifecycle plumbing with Robolectric activities. ActivityMonitor passes application
 * callbacks on to registered listeners, ForegroundTracker turns starts and stops into one
 * foreground event and a background event that arrives 600 ms after the last stop, and the
 * package's own ActivityController keeps scheduled work until some activity is resumed. newTracker
 * adds a listener that records foreground and background into events and counts down the
 * background latch, which the timing tests wait on. The package class shares its simple name with
 * Robolectric's ActivityController, so it is written fully qualified where it is used.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * One monitor per test instance, built on the application so that it sees every activity the
     * test starts.
     */
    private final ActivityMonitor monitor = new ActivityMonitor(RuntimeEnvironment.getApplication());
    private final List<String> events = new ArrayList<>();
    private final CountDownLatch background = new CountDownLatch(1);

    private ForegroundTracker newTracker() {
        ForegroundTracker tracker = new ForegroundTracker(monitor, new AppContext(RuntimeEnvironment.getApplication()), null);
        // Each listener call adds one label, so events shows both the order and the number of
        // transitions.
        tracker.addListener(new ActivityListener() {
            @Override
            public void onActivityEvent(Activity activity) {
                events.add("foreground");
            }

            @Override
            public void onEvent() {
                events.add("background");
                background.countDown();
            }
        });
        return tracker;
    }

    private static ActivityController<Activity> start() {
        // setup drives the activity through create, start and resume, so each call adds one
        // started, resumed activity.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void eachApplicationCallbackReachesTheSameNamedListenerMethod() {
        List<String> calls = new ArrayList<>();
        // The proxy records the name of every interface method the monitor calls; returning null
        // is all it does.
        monitor.registerCallbacks((ActivityLifecycleListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ActivityLifecycleListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        // The recorded list shows which callbacks the monitor forwards, and saving instance state
        // adds no entry to it.
        start().pause().saveInstanceState(new Bundle()).stop().destroy();
        assertEquals(Arrays.asList("onActivityCreated", "onActivityStarted", "onActivityResumed", "onActivityPaused",
                "onActivityStopped", "onActivityPreDestroy", "onActivityDestroyed"), calls);
    }

    @Test
    public void foregroundOnFirstStartAndBackground600msAfterTheLastStop() throws Exception {
        ForegroundTracker tracker = newTracker();
        assertFalse(tracker.isForeground());
        ActivityController<Activity> first = start();
        // A second start while already in the foreground adds no second foreground event.
        ActivityController<Activity> second = start();
        assertTrue(tracker.isForeground());
        first.pause().stop();
        // The time is taken before the last stop, so a delay counted from the last stop still
        // leaves a gap of at least 600 ms.
        long stopped = System.nanoTime();
        second.pause().stop();
        assertTrue(tracker.isForeground()); // pending until the delay ends
        // The latch is given 3 seconds, well over the 600 ms delay.
        assertTrue(background.await(3, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - stopped >= TimeUnit.MILLISECONDS.toNanos(600));
        assertFalse(tracker.isForeground());
        assertEquals(Arrays.asList("foreground", "background"), events);
    }

    @Test
    public void anotherStartWithinTheDelayKeepsTheForeground() throws Exception {
        ForegroundTracker tracker = newTracker();
        // The first activity stops, which starts the delay, and a new one starts inside that
        // delay.
        start().pause().stop();
        start();
        // 900 ms is longer than the 600 ms delay, so no background event means the pending one was
        // dropped when the new activity started.
        assertFalse(background.await(900, TimeUnit.MILLISECONDS));
        assertTrue(tracker.isForeground());
        // Returning within the delay adds no second foreground event.
        assertEquals(Arrays.asList("foreground"), events);
    }

    @Test
    public void controllerKeepsWorkUntilAnActivityIsResumed() {
        com.apptimize.ActivityController controller = new com.apptimize.ActivityController();
        monitor.registerCallbacks(controller);
        List<Activity> ran = new ArrayList<>();
        // No activity is resumed yet, so the work is held instead of run.
        controller.schedule(ran::add);
        assertTrue(ran.isEmpty());
        ActivityController<Activity> shown = start();
        // Idling the main looper runs what was posted there, including the held work, which then
        // gets the resumed activity.
        shadowOf(Looper.getMainLooper()).idle();
        controller.schedule(ran::add);
        // The held work and the work scheduled after the resume both received the same activity.
        assertEquals(Arrays.asList(shown.get(), shown.get()), ran);
        // After a pause the activity no longer counts as resumed, so new work is held again and
        // the count stays at 2.
        shown.pause();
        controller.schedule(ran::add);
        assertEquals(2, ran.size());
    }
}
