/*
 * Builds and wires the SDK's runtime objects from an app key, a Context, properties and options,
 * all while holding Apptimize.lock. run resolves the realtime URL, the SDK config and the
 * effective app key, and opens primary and secondary storage. It then constructs the event,
 * session, snapshot and experiment components and hands them to ExperimentManager. Results are
 * published through Apptimize static fields (networkStatus, configuration, core, componentTree,
 * importer), and in debug mode an SdkCore owning a realtime connection is created.
 * Apptimize.flowFlag, read once at the start, picks between alternative paths at several branch
 * points.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Properties;

/**
 * Initialize the SDK and all dependencies, credentials etc
 */
final class SdkStartTask implements Runnable {

    final String inputAppKey;
    final Context context;
    final Properties configurableProperties;
    final ApptimizeOptions options;
    final DeviceSettings pairingInfo;
    private static final String[] strings;

    // decodes the string table
    static {
        final String[] decoded = new String[12];
        int index = 0;
        String encoded = "";
        int state = -1;
        // index starts at 0 and state at -1, and after each pass index becomes state+2 and state
        // goes up by one. So the passes write slots 0, 1, 2 … 11 in order, and the pass run with
        // state 10 fills slot 11 and assigns the array.
        while (true) {
            char[] chars = encoded.toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 21;
                        break;
                    case 1:
                        key = 113;
                        break;
                    case 2:
                        key = 107;
                        break;
                    case 3:
                        key = 126;
                        break;
                    default:
                        key = 109;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
            if (state == 10) {
                strings = decoded;
                break;
            }
            index = state + 2;
            encoded = "";
            state++;
        }
    }

    /**
     * Only stores the arguments; all work happens in run.
     */
    SdkStartTask(final String inputAppKey, final Context context,
                 final Properties configurableProperties, final ApptimizeOptions options,
                 final DeviceSettings pairingInfo) {
        this.inputAppKey = inputAppKey;
        this.context = context;
        this.configurableProperties = configurableProperties;
        this.options = options;
        this.pairingInfo = pairingInfo;
    }

    @Override
    public void run() {
        // Copied into a local so every branch below sees the same value, even if the static field
        // changes during the run.
        final int flowFlag = Apptimize.flowFlag;
        try {
            // Holding Apptimize.lock for the whole build makes other code that synchronizes on the
            // same lock wait until all the static fields here are assigned.
            synchronized (Apptimize.lock) {
                ApptimizeLog.infoSystem(Apptimize.TAG, strings[5] + inputAppKey + strings[2]);
                final CompletionCallback completionCallback =
                        CompletionCallbacks.create();

                final String sdkKey =
                        DeviceInfo.getSdkKey(context, Apptimize.sdkHost);

                // URL precedence: the realtime URL from the properties wins, then
                // ApptimizeConfig.url, then the built-in strings[1].
                String url =
                        ApptimizeConfig.url != null ?
                                ApptimizeConfig
                                        .url :
                                strings[1];
                final String propUrl =
                        ApptimizeCore.getRealtimeUrl(configurableProperties);
                url = propUrl != null ? propUrl : url;

                final Boolean initialDebugState =
                        ApptimizeCore.getOptionalBoolean(configurableProperties);

                // SDK config and credentials
                SdkConfig2 sdkConfig;
                // The debug state counts as true when the properties' optional boolean is true, or
                // when it is absent and debugDefault is true. In that case the default config is
                // initialized if needed and copied, and with flowFlag 0 that copy is kept. Any
                // other flowFlag falls through and replaces the copy with a fresh SdkConfig2, the
                // same result as a false debug state.
                selectConfig:
                {
                    if (((initialDebugState != null) ? initialDebugState :
                            ApptimizeConfig.debugDefault)) {
                        if ((ApptimizeConfig.defaultConfig)
                                == null) {
                            ApptimizeConfig.initDefaults();
                        }
                        sdkConfig =
                                new SdkConfig2(
                                        ApptimizeConfig.defaultConfig);
                        if (flowFlag == 0) {
                            break selectConfig;
                        }
                    }
                    sdkConfig = new SdkConfig2();
                }

                // app key from the properties, else the one passed in
                final String propAppKey = ApptimizeCore.getBuildType(configurableProperties);
                // This key is the one passed to the install callback, syncer, experiment manager
                // and core, and it is written as the APP_KEY attribute at the end of run.
                final String realAuthSecret =
                        propAppKey != null
                                ? propAppKey : inputAppKey;

                final DatabaseProvider primaryStorage =
                        StorageFactory.open(context, StorageNames.PRIMARY,
                                ThreadPools.common);

                final DatabaseProvider secondaryStorage =
                        StorageFactory.open(context, StorageNames.SECONDARY,
                                ThreadPools.common);

                // networkStatus is assigned before InstallCallback and BatchQueue are constructed
                // with it, so this step must stay ahead of them.
                Apptimize.networkStatus = new NetworkStatus(context, Apptimize.networkDisabled,
                        Apptimize.sdkHost);
                final AppInfo appInfo = new AppInfo(
                        DeviceInfo.getDeviceDescription(),
                        DeviceInfo.getSdkVersion());

                final InstallCallback apiClient =
                        new InstallCallback(sdkConfig,
                                new SecureRandom(), appInfo, realAuthSecret,
                                Apptimize.sdkHost,
                                Apptimize.networkStatus);

                // Debug mode needs both the global disable flag and the developer-mode opt-out to
                // be off, plus any one of: debug enabled in the properties, a debuggable app, or a
                // verified app key. Because || short-circuits, verifyAppKey and its use of
                // apiClient run only when the first two checks are false.
                final boolean realIsDebug =
                        !ApptimizeConfig.disabled &&
                                !options.isDeveloperModeDisabled() &&
                                (ApptimizeCore
                                        .isDebugEnabled(configurableProperties)
                                        || DeviceInfo
                                        .isDebuggable(context, Apptimize.sdkHost)
                                        || (DeviceInfo
                                        .verifyAppKey(context, realAuthSecret,
                                                pairingInfo,
                                                apiClient,
                                                Apptimize.sdkHost)));

                SdkCore sdkCore = null;

                // With a foreign activity and multiprocess mode enabled, flowFlag 0 logs only an
                // info message. Otherwise a foreign activity logs an error and tracks SDK_STARTED.
                // Without a foreign activity, multiprocess mode only logs a warning. Every path
                // continues to the setup below.
                processCheck:
                {
                    if (DeviceInfo.hasForeignActivity(context)) {
                        if (options.isMultiprocessModeEnabled()) {
                            ApptimizeLog.infoSystem(Apptimize.TAG, strings[8]);
                            if (flowFlag == 0) {
                                break processCheck;
                            }
                        }
                        ApptimizeLog.errorSystem(Apptimize.TAG, strings[11]);
                        Apptimize.sdkHost.getEventTracker()
                                .track(EventType.SDK_STARTED);
                        if (flowFlag == 0) {
                            break processCheck;
                        }
                    }
                    if (options.isMultiprocessModeEnabled()) {
                        ApptimizeLog.warningSystem(Apptimize.TAG, strings[7]);
                    }
                }

                final SnapshotManager snapshotManager =
                        new SnapshotManager(primaryStorage, Apptimize.sdkHost);
                final ConfigStore configStore =
                        new ConfigStore(primaryStorage, Apptimize.sdkHost);
                final UploadClient uploadClient =
                        new UploadClient(primaryStorage,
                                Apptimize.sdkHost);

                final EventQueue eventQueue = EventQueue.create(
                        primaryStorage, Apptimize.sdkHost, ThreadPools.eventQueuePool);
                final EventManager eventManager = new EventManager(primaryStorage, configStore,
                        uploadClient, Apptimize.observerRegistry, Apptimize.sdkHost, eventQueue,
                        new Executor(ThreadPools.eventManagerPool));
                // restart is called right after construction, while markReady waits until the end
                // of run, after the core and importer exist.
                eventManager.restart();

                final Snapshotter snapshotter =
                        new Snapshotter(primaryStorage, Apptimize.sdkHost);

                final StateHolder serverState =
                        new StateHolder(primaryStorage, Apptimize.sdkHost, false);
                final ExperimentTracker experimentTracker =
                        new ExperimentTracker(primaryStorage, Apptimize.sdkHost);

                final ActivityController activityController =
                        new ActivityController();
                final BatchQueue batchQueue =
                        new BatchQueue(context, activityController, ThreadPools.common,
                                Apptimize.networkStatus, Apptimize.sdkHost);

                final SessionTracker sessionTracker = new SessionTracker(primaryStorage, Apptimize.sdkHost,
                        apiClient, activityController, ThreadPools.common);

                // In direct mode, flowFlag 0 keeps the DirectExecutor and any other value switches
                // to batchQueue. Outside direct mode, batchQueue is always used.
                TaskExecutor configExecutor;
                if (Apptimize.isDirectMode()) {
                    configExecutor = new DirectExecutor();
                    if (flowFlag != 0) {
                        configExecutor = batchQueue;
                    }
                } else {
                    configExecutor = batchQueue;
                }

                final ServiceEndpoints endpoints =
                        new ServiceEndpoints(Apptimize.sdkHost, ApptimizeCore.getBaseUrl(configurableProperties));

                final Syncer syncer =
                        new Syncer(realAuthSecret, sdkKey,
                                apiClient, endpoints, configurableProperties,
                                Apptimize.sdkHost);

                final ExperimentManager experimentManager =
                        new ExperimentManager(serverState,
                                eventManager, uploadClient, snapshotManager,
                                configStore, experimentTracker, sessionTracker, snapshotter,
                                Apptimize.runListener, Apptimize.processedListeners,
                                Attributes.create(context, Apptimize.sdkHost), realAuthSecret, sdkKey,
                                Apptimize.pendingAttributes, Apptimize.sessionStorage, primaryStorage, secondaryStorage,
                                configExecutor, syncer, context.getApplicationContext(), Apptimize.sdkHost,
                                endpoints,
                                options.isExplicitEnablingRequired(),
                                options.isThirdPartyEventExportingEnabled());
                // Cleared after being passed to ExperimentManager, so the static no longer holds
                // these attributes once the manager exists.
                Apptimize.pendingAttributes = null;

                Apptimize.sdkHost.getEventTracker().setListener(experimentManager);

                Apptimize.configuration =
                        Configuration.create(apiClient,
                                experimentManager, configurableProperties,
                                Apptimize.eventSink, Apptimize.callGuard, Apptimize.pendingSettings, endpoints,
                                Apptimize.sdkHost, realIsDebug);

                // In debug mode an SdkCore is built around a RealtimeConnection to url and set as
                // the log sink. With a nonzero flowFlag it logs the same message as the non-debug
                // branch and sets sdkCore to null, so no command handler, connect or ComponentTree
                // receives it. LogWriter still keeps the sink.
                if (realIsDebug) {
                    final String deviceName =
                            DeviceInfo.getDeviceName(options, sdkKey);

                    final String consoleText =
                            String.format(
                                    strings[6],
                                    deviceName);
                    ApptimizeLog.infoSystem(Apptimize.TAG, consoleText);
                    ApptimizeLog.debug(Apptimize.TAG, strings[3] + url);

                    Tracker.start(Apptimize.sdkHost, context);

                    final StartCallback startCallback =
                            new StartCallback(this);

                    final RealtimeConnection connection =
                            new RealtimeConnection(url,
                                    startCallback, Apptimize.sdkHost);
                    sdkCore = new SdkCore(realAuthSecret, sdkKey, deviceName,
                            connection, experimentManager, Apptimize.configuration, Apptimize.sdkHost,
                            Apptimize.networkStatus.isNetworkDisabled());
                    LogWriter.setSink(sdkCore);
                    // The notification is sent only when a foreign activity is present without
                    // multiprocess mode, the same case that takes the error path in processCheck.
                    if (DeviceInfo.hasForeignActivity(context) && !options.isMultiprocessModeEnabled()) {
                        sdkCore.sendNotification(strings[9]);
                    }
                    if (flowFlag != 0) {
                        ApptimizeLog.infoSystem(Apptimize.TAG, strings[4]);
                        sdkCore = null;
                    }
                } else {
                    ApptimizeLog.infoSystem(Apptimize.TAG, strings[4]);
                }

                Apptimize.core = new ApptimizeCore(
                        experimentManager, sdkCore, Apptimize.sdkHost, context, realAuthSecret, primaryStorage,
                        secondaryStorage, options, configurableProperties);

                // The command handler is attached to sdkCore only when one exists, but it is
                // registered as an experiment listener whenever it is set.
                if (Apptimize.commandHandler != null) {
                    if (sdkCore != null) {
                        sdkCore.setCommandHandler(Apptimize.commandHandler);
                    }
                    experimentManager.addListener(Apptimize.commandHandler);
                }

                Apptimize.componentTree = new ComponentTree(context.getClassLoader(),
                        Apptimize.componentSource, sdkCore, Apptimize.sdkHost, experimentManager,
                        activityController, batchQueue, options.isExplicitEnablingRequired());

                // connect is deferred until Apptimize.core and componentTree are assigned.
                if (sdkCore != null) {
                    sdkCore.connect();
                }

                completionCallback.onComplete();

                // startSdk runs while Apptimize.lock is still held; Java monitors are reentrant,
                // so a nested synchronized block on the same lock does not deadlock.
                if (Apptimize.callGuard.isEnabled()) {
                    Apptimize.startSdk();
                }

                // The importer is always created, but it is started only when third-party event
                // importing is enabled.
                Apptimize.importer = ReceiverRegistry.create(context, Apptimize.core);

                if (options.isThirdPartyEventImportingEnabled()) {
                    Apptimize.importer.start(Apptimize.callGuard);
                }

                eventManager.markReady();
                experimentManager.setAttributeWithFlag(AttributeKeys.APP_KEY, strings[0], realAuthSecret);
            }
        } catch (SdkException e) {
            Log.e(Apptimize.TAG, strings[10], e);
        }
    }
}
