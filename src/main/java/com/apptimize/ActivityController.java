/*
 * Queues activity-bound work and runs it on the main thread. runTask keeps one-shot work in
 * pending and schedule keeps repeating work in scheduled. onActivityResumed records the activity
 * and posts a runnable bound to it. runPending then runs the scheduled callbacks before the
 * pending ones, but only while that activity is still the resumed one, and it empties pending.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs work on the main thread with the resumed activity, keeping it until one is resumed; scheduled work runs again
 * with each activity resumed later.
 */
public class ActivityController implements ActivityLifecycleListener
{
    static final String TAG = ActivityController.class.getSimpleName();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ActivityCallback> pending = new ArrayList<ActivityCallback>();
    private final List<ActivityCallback> scheduled = new ArrayList<ActivityCallback>();
    /**
     * Held weakly so the controller does not keep an activity from being collected; get returns
     * null between a pause and the next resume.
     */
    private WeakReference<Activity> resumed = new WeakReference<Activity>(null);

    public ActivityController()
    {
    }

    static void callRunPending(ActivityController controller, Activity activity)
    {
        controller.runPending(activity);
    }

    private void runPending(Activity expected)
    {
        // A pause or a later resume since the post has changed resumed, so this stale post runs
        // nothing and pending waits for the next resume.
        if (resumed.get() != expected)
        {
            return;
        }
        // Copying first lets callbacks call schedule or runTask without changing the lists being
        // iterated; scheduled entries stay for every later resume.
        List<ActivityCallback> callbacks = new ArrayList<ActivityCallback>(scheduled);
        callbacks.addAll(pending);
        pending.clear();
        for (ActivityCallback callback : callbacks)
        {
            callback.onActivity(expected);
        }
    }

    /** Runs the callback with the resumed activity and again with each activity resumed later. */
    public void schedule(ActivityCallback callback)
    {
        beginApply();
        scheduled.add(callback);
        Activity activity = resumed.get();
        if (activity != null)
        {
            callback.onActivity(activity);
        }
    }

    /** Runs the task once, with the resumed activity or else the next one resumed. */
    void runTask(Runnable task)
    {
        beginApply();
        if (resumed.get() == null)
        {
            pending.add(new RunnableActivityCallback(this, task));
        }
        else
        {
            task.run();
        }
    }

    public void runOnMain(Runnable task)
    {
        handler.post(new DispatchRunnable(this, task));
    }

    void addCallback(View view, Runnable task)
    {
        view.post(task);
    }

    void beginBuild()
    {
        beginApply();
    }

    void beginApply()
    {
        // Throws IllegalStateException off the main thread, so every caller that checks here
        // touches the lists from the main thread.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException();
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        resumed = new WeakReference<Activity>(activity);
        handler.post(new ActivityRunnable(new ActivityBinding(this, activity)));
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // Only the activity recorded as resumed clears it, so a late pause of the previous
        // activity, arriving after the next one resumed, leaves it set.
        if (resumed.get() == activity)
        {
            resumed = new WeakReference<Activity>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void onActivityPreDestroy(Activity activity)
    {
    }
}
