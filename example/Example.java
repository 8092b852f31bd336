/*
 * Drives the library end to end in a Robolectric test. A RealtimeServerStub is opened and its URL
 * is set as the realtime address. API calls are then made before and after setup, so both the
 * unstarted and the started paths print what they return. An activity is built and resumed, and
 * the test waits. It then prints the refresh state, the stored event names read on the library's
 * background thread, what the listeners received, and how many connections and frames the server
 * saw.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part: an app on a Robolectric Application uses the library against the stand-in realtime server. */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /** The names of the events stored so far, read on the library's background thread. */
    private static List<String> storedEvents() throws Exception
    {
        // Wrapping the read in a FutureTask lets this thread wait for the result of work that runs
        // on the background thread.
        FutureTask<List<JSONObject>> events = new FutureTask<List<JSONObject>>(Apptimize.core.experimentManager.eventManager::pendingEvents);
        Apptimize.sdkHost.getBackgroundThread().post(events);
        List<String> names = new ArrayList<String>();
        // get waits at most ten seconds and throws TimeoutException if the task has not run by
        // then; optString gives an empty string for an event with no name.
        for (JSONObject event : events.get(10, TimeUnit.SECONDS))
        {
            names.add(event.optString("name"));
        }
        return names;
    }

    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the server when the block ends, even when a call inside it
        // throws.
        try (RealtimeServerStub server = new RealtimeServerStub())
        {
            // Set before setup so the start can use the server's address; the print after setup
            // shows the transport URL that resulted.
            ApptimizeConfig.url = server.getUrl();
            Properties properties = new Properties();
            // The debug key is the one that ApptimizeCore.isDebugEnabled parses.
            properties.setProperty("debug", "true");

            // Called before setup, while options is still null and no core exists, to show what
            // the unstarted path returns.
            System.out.println("getInteger(discount, 10) before the start = " + Apptimize.getInteger("discount", 10));
            Apptimize.setUserAttribute("plan", "gold");
            System.out.println("setUserAttribute(plan, gold) before the start: pending " + Apptimize.pendingAttributes);
            Apptimize.setup(app, "example-app-key", new ApptimizeOptions(), properties);
            ExperimentManager manager = Apptimize.core.experimentManager;
            System.out.println("setup: realtime channel to " + Apptimize.core.sdkCore.transport.getUrl()
                    + ", user attributes " + manager.getUserAttributes());
            // Set after setup, so the print below can be compared with the attributes printed just
            // before.
            Apptimize.setUserAttribute("level", 3);
            System.out.println("setUserAttribute(level, 3): user attributes " + manager.getUserAttributes());
            Apptimize.track("purchase", 9.5);
            Apptimize.track("signup");
            // A CopyOnWriteArrayList because the listeners may be called from another thread while
            // this one later reads the list.
            List<String> told = new CopyOnWriteArrayList<String>();
            Apptimize.addOnExperimentsProcessedListener(() -> told.add("experiments processed"));
            Apptimize.setOnExperimentRunListener((experiment, variant, firstRun) -> told.add("run " + experiment + " " + variant));
            System.out.println("getInteger(discount, 10) = " + Apptimize.getInteger("discount", 10));
            System.out.println("getStringValue() = " + Apptimize.getStringValue());
            // The print right after shows the pending flag before the background work has had a
            // chance to finish.
            Apptimize.refresh();
            System.out.println("refresh: refresh pending " + Apptimize.configuration.isRefreshPending());

            // Robolectric's setup drives the new activity through create, start and resume, so the
            // registered lifecycle callbacks see a resumed activity.
            Robolectric.buildActivity(Activity.class).setup();
            // A fixed one-second wait for background and main-thread work to settle; the prints
            // below read state with no other synchronization.
            Thread.sleep(1000);
            System.out.println("refresh ended: refresh pending " + Apptimize.configuration.isRefreshPending()
                    + ", configuration " + manager.getConfig());
            System.out.println("track(purchase, 9.5), track(signup), getInteger: stored events " + storedEvents());
            System.out.println("listeners told " + told);
            // connections and received are the server's own counts of the connections and frames
            // it got.
            System.out.println("stand-in saw: " + server.connections.get() + " connection(s), "
                    + server.received.size() + " frame(s)");
        }
    }
}
