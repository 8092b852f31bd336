package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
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
    /** Runs the job on the library's background thread once the event pipeline has settled, and gives its result. */
    private static <T> T onWorker(Callable<T> job) throws Exception
    {
        FutureTask<Void> barrier = new FutureTask<Void>(() -> null);
        ThreadPools.eventManagerPool.execute(barrier);
        barrier.get();
        FutureTask<T> task = new FutureTask<T>(job);
        Apptimize.sdkHost.getBackgroundThread().post(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    private static List<String> storedEvents() throws Exception
    {
        List<String> names = new ArrayList<String>();
        for (JSONObject event : onWorker(Apptimize.core.experimentManager.eventManager::pendingEvents))
        {
            names.add(event.optString("name"));
        }
        return names;
    }

    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (RealtimeServerStub server = new RealtimeServerStub())
        {
            ApptimizeConfig.url = server.getUrl();
            Properties properties = new Properties();
            properties.setProperty("debug", "true");

            System.out.println("getInteger(discount, 10) before the start = " + Apptimize.getInteger("discount", 10));
            Apptimize.setUserAttribute("plan", "gold");
            System.out.println("setUserAttribute(plan, gold) before the start: pending " + Apptimize.pendingAttributes);
            Apptimize.setup(app, "example-app-key", new ApptimizeOptions(), properties);
            ExperimentManager manager = Apptimize.core.experimentManager;
            System.out.println("setup: realtime channel to " + Apptimize.core.sdkCore.transport.getUrl()
                    + ", user attributes " + manager.getUserAttributes());
            Apptimize.setUserAttribute("level", 3);
            System.out.println("setUserAttribute(level, 3): user attributes " + manager.getUserAttributes());
            Apptimize.track("purchase", 9.5);
            Apptimize.track("signup");
            System.out.println("track(purchase, 9.5), track(signup): stored events " + storedEvents());
            List<String> told = new CopyOnWriteArrayList<String>();
            Apptimize.addOnExperimentsProcessedListener(() -> told.add("experiments processed"));
            Apptimize.setOnExperimentRunListener((experiment, variant, firstRun) -> told.add("run " + experiment + " " + variant));
            System.out.println("getInteger(discount, 10) = " + Apptimize.getInteger("discount", 10));
            System.out.println("getStringValue() = " + Apptimize.getStringValue());
            Apptimize.refresh();
            System.out.println("refresh: refresh pending " + Apptimize.configuration.isRefreshPending());
            onWorker(() -> null);
            System.out.println("refresh ended: refresh pending " + Apptimize.configuration.isRefreshPending()
                    + ", configuration " + manager.getConfig());

            Robolectric.buildActivity(Activity.class).setup();
            Thread.sleep(1000);
            System.out.println("stored events " + storedEvents() + "; listeners told " + told);
            System.out.println("stand-in saw: " + server.connections.get() + " connection(s), "
                    + server.received.size() + " frame(s)");
        }
    }
}
