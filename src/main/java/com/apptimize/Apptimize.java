/*
 * Static entry point of the library: each public call wraps its work in a small task object and
 * runs it on the caller's thread. lock guards setup, the listener hand-off, the one-time start and
 * disabling. setup records the options and context, builds the ConfigCache and runs SdkStartTask.
 * Once a core exists, startSdk wires up the activity monitor, the controller, the foreground
 * tracker and, in multiprocess mode, the process messenger.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** The library's static facade: an app starts it and makes every call through this class. */
public class Apptimize
{
    public interface OnExperimentRunListener
    {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener
    {
        void onExperimentsProcessed();
    }

    static final String TAG = Apptimize.class.getSimpleName();
    /**
     * The monitor taken by setup, setOnExperimentRunListener, startSdk and disable.
     */
    static final Object lock = new Object();
    static int flowFlag = 0;

    /**
     * Created at class load with no context; setup later gives it the application context.
     */
    static AppContext sdkHost = new AppContext();
    static ConfigCache callGuard;
    static ApptimizeCore core;
    static boolean initialized;
    static ApptimizeOptions options;
    static NetworkStatus networkStatus;
    static boolean networkDisabled;
    static final ObserverRegistry observerRegistry = new ObserverRegistry();
    static OnExperimentRunListener runListener;
    static final List<OnExperimentsProcessedListener> processedListeners =
            new CopyOnWriteArrayList<OnExperimentsProcessedListener>();
    static Map<String, Object> pendingAttributes = new HashMap<String, Object>();
    static final Map<String, Object> sessionStorage = new HashMap<String, Object>();
    static Configuration configuration;
    static ExportSink eventSink;
    static JSONObject pendingSettings;
    static CommandHandler commandHandler;
    static ComponentTree componentTree;
    static Object componentSource;
    static ReceiverRegistry importer;

    /** Starts the library; the properties may name the app key, the realtime URL and debug mode. */
    public static void setup(Context context, String appKey, ApptimizeOptions options, Properties properties)
    {
        synchronized (lock)
        {
            // A second setup after a core exists returns here without changing anything.
            if (core != null)
            {
                return;
            }
            Apptimize.options = options;
            // The application context is passed on, so an activity given to setup is not what the
            // connection monitor receives.
            sdkHost.setContext(context.getApplicationContext());
            callGuard = new ConfigCache(context, sdkHost, options.isMultiprocessModeEnabled(), false);
        }
        // The start runs after the lock is released, on the calling thread.
        new SdkStartTask(appKey, context, properties, options, DeviceInfo.createInstallState(context)).run();
    }

    /** Sets the listener told of each experiment run, and hands it to the started library. */
    public static void setOnExperimentRunListener(OnExperimentRunListener listener)
    {
        synchronized (lock)
        {
            runListener = listener;
            // Before the start only the field is set; once a core exists, the manager also gets
            // the listener at once.
            if (core != null)
            {
                core.experimentManager.setRunListener(listener);
            }
        }
    }

    public static void track(String eventName, double value)
    {
        // Like the other public calls, the task's run is called directly, so its work happens on
        // the caller's thread.
        new TrackEventTask(eventName, value).run();
    }

    public static void track(String goalName)
    {
        new TrackGoalTask(goalName).run();
    }

    public static void setUserAttribute(String name, Object value)
    {
        new SetAttributeTask(name, value).run();
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener)
    {
        new RegisterListenerTask(listener).run();
    }

    public static int getInteger(String name, int defaultValue)
    {
        // options is null until setup has run.
        return new IntVariableProvider(defaultValue, name, options).get();
    }

    public static String getStringValue()
    {
        return new ApptimizeStringSupplier().get();
    }

    public static void refresh()
    {
        new ConfigRefreshTask().run();
    }

    @SuppressWarnings("unchecked")
    static <T> T getValue(ApptimizeVar<T> variable, ApptimizeOptions options)
    {
        // Null when no core exists yet or when the manager has no value under the variable's name.
        if (core == null)
        {
            return null;
        }
        AbstractAttribute attribute = core.experimentManager.getValue(variable.name);
        if (attribute == null)
        {
            return null;
        }
        // The experiment is activated before the value is read, even when the type check below
        // then returns null.
        core.experimentManager.activateExperiment(variable.name);
        Object value = attribute.getValue();
        // Numbers are narrowed for Integer variables: a Long 3 or a Double 3.0 becomes 3, and a
        // Double 2.7 becomes 2.
        if (value instanceof Number && variable.defaultValue instanceof Integer)
        {
            value = ((Number) value).intValue();
        }
        // A value whose type differs from the default's class gives null, e.g. a String "5" for an
        // Integer variable.
        return variable.defaultValue.getClass().isInstance(value) ? (T) value : null;
    }

    /** Reloads the configuration: the download runs on the background thread. */
    static void refreshConfig()
    {
        configuration.reload();
    }

    /** Runs once the library may run: hands it the app's activities and their foreground state. */
    static void startSdk()
    {
        synchronized (lock)
        {
            // Runs once per process, and only after a core exists; later calls return at once.
            if (core == null || initialized)
            {
                return;
            }
            initialized = true;
            ActivityMonitor monitor = new ActivityMonitor((Application) core.context.getApplicationContext());
            monitor.registerCallbacks(componentTree.getActivityController());
            core.experimentManager.addListener(componentTree);
            // In multiprocess mode the messenger and its client are made before the foreground
            // tracker, so the client can be added as the tracker's listener below.
            if (options.isMultiprocessModeEnabled())
            {
                core.messenger = new ProcessMessenger(new Metrics(), core.context, sdkHost.getEventTracker());
                core.client = new LogTag(core.context, sdkHost.getEventTracker(), core.messenger.getMessenger());
                core.client.register();
            }
            ForegroundTracker foreground = new ForegroundTracker(monitor, sdkHost, callGuard);
            core.experimentManager.attachSource(foreground);
            // sdkCore may be null, and then the foreground tracker is attached only to the
            // experiment manager.
            if (core.sdkCore != null)
            {
                core.sdkCore.attach(foreground);
            }
            if (core.client != null)
            {
                foreground.addListener(core.client);
            }
            if (core.context instanceof Activity
                    && ((Activity) core.context).getWindow().getDecorView().isAttachedToWindow())
            {
                // started from an activity that is already showing: its listeners are told of it now
                new ForwardingActivityListener(new ActivityMonitor.ActivityTracker(monitor)).onActivity((Activity) core.context);
            }
        }
    }

    /** Another process of the app asked all of them to pause: every API call is skipped from now on. */
    static void disable()
    {
        synchronized (lock)
        {
            // callGuard is null until setup, so a disable before then changes nothing.
            if (callGuard != null)
            {
                callGuard.setEnabled(false);
            }
        }
    }

    static boolean isDirectMode()
    {
        return true;
    }
}
