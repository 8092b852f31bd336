/*
 * Static helpers that resolve files in the app's internal storage and fetch a ConfigSnapshot. Both
 * public load methods delegate to fetchConfig, which runs a ConfigFetchTask2 on the SDK's runner
 * and returns whatever snapshot the task has stored once run returns.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class ConfigLoader {

    public static final String TAG = ConfigLoader.class.getSimpleName();

    /** Get the app's files folder in internal storage */
    public static File getFilesDirectory(Context context) {
        return context.getFilesDir();
    }

    /** Get a file in internal storage */
    public static File getFile(Context context, String filename) {
        return new File(getFilesDirectory(context), filename);
    }

    public static ConfigSnapshot loadOnce(Context context, AppContext sdk, String url) {
        return fetchConfig(context, sdk, url, false);
    }

    public static ConfigSnapshot loadAndWait(Context context, AppContext sdk, String url) {
        return fetchConfig(context, sdk, url, true);
    }

    private static ConfigSnapshot fetchConfig(Context context, AppContext sdk, String url, boolean waitForDownload) {
        // Starts as null, so the method returns null unless the task has stored a snapshot by the
        // time run returns.
        final AtomicReference<ConfigSnapshot> config = new AtomicReference<ConfigSnapshot>(null);

        // The reference is shared with the task, and the waitForDownload flag is the only
        // difference between loadOnce and loadAndWait.
        sdk.getRunner().run(new ConfigFetchTask2(context, url, config, waitForDownload));

        return config.get();
    }
}
