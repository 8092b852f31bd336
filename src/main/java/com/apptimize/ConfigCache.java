/*
 * Decides, per device id and optionally per process, whether log messages are forwarded, and
 * reports the related status events. When verbose or useAdditionalFiles is set, the constructor
 * finds the process name, loads a cached snapshot and a fetch record through ConfigLoader, and
 * consumes a one-off cache file. It can add this device's id to a JSON array kept in
 * PreferenceStore, then derives blocked and sentOnce from two more stored id sets. Later,
 * applyRemoteLists can switch logging on, log() filters and prefixes messages by that state, and
 * sendPendingEvents reports what the constructor found.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache {

    /**
     * Lookup table read by index throughout the class; the static block below fills every slot
     * before any other member runs.
     */
    private static final String[] STRINGS;

    static {
        // Encoded string table, decoded once when the class is loaded
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // Each character is XORed with one of five keys that repeat by position, so position 7
            // uses key 7 % 5 = 2, giving 103, and position 10 starts the cycle again with 94.
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 94;
                        break;
                    case 1:
                        key = 53;
                        break;
                    case 2:
                        key = 103;
                        break;
                    case 3:
                        key = 64;
                        break;
                    default:
                        key = 118;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    private static final String TAG = ConfigCache.class.getSimpleName();
    /**
     * An empty value means no process-specific names; the three build methods check for exactly
     * that value.
     */
    private String processName = "";
    private final File cacheFile;
    /**
     * Set to null by sendPendingEvents after its event is sent, so the snapshot is reported at
     * most once per instance.
     */
    ConfigSnapshot cacheConfig = null;
    ConfigSnapshot fetchedConfig = null;
    /**
     * Holds text read from the cache file or one of two marker values; a non-empty value makes
     * sendPendingEvents send DEVICE_STATUS.
     */
    private String storedUserId = null;

    private final Context appContext;

    private boolean enabled = false;
    private boolean sentOnce = false;
    private final boolean verbose;
    /**
     * Final, so a block list saved later by applyRemoteLists only affects instances created
     * afterwards.
     */
    private final boolean blocked;

    public ConfigCache(Context context, final AppContext sdkContext, boolean useAdditionalFiles, boolean verbose) {
        appContext = context.getApplicationContext();
        this.verbose = verbose;

        if (verbose || useAdditionalFiles) {
            if (useAdditionalFiles)
            {
                // Find this process's name; it becomes part of the cache file and config names
                try {
                    // If getRunningAppProcesses returns null, the loop throws, and the catch
                    // leaves processName empty.
                    ActivityManager am = (ActivityManager) context.getSystemService(STRINGS[19]);
                    int pid = android.os.Process.myPid();
                    for (ActivityManager.RunningAppProcessInfo app : am.getRunningAppProcesses() )
                    {
                        if (app.pid != pid)
                            continue;
                        processName = app.processName;
                        break;
                    }
                } catch (Exception e) {
                    // The process name could not be read
                    processName = "";
                }
            }

            // The key depends on processName, so the process lookup above has to run first.
            cacheConfig = ConfigLoader.loadOnce(context, sdkContext, buildConfigKey());
            if (cacheConfig != null) {
                ApptimizeLog.debugRemote(TAG, STRINGS[23] + cacheConfig.getFetchedAt().getTime() + " " + cacheConfig.getFetchedAt() + STRINGS[16] + cacheConfig.getData());
            }
            fetchedConfig = ConfigLoader.loadAndWait(context, sdkContext, buildFetchKey());
            if (fetchedConfig != null) {
                ApptimizeLog.debugRemote(TAG, STRINGS[25] + fetchedConfig.getFetchedAt().getTime() + " " + fetchedConfig.getFetchedAt());
            }
            // The name includes the device id and, when known, the process name, so each process
            // on each device gets its own file.
            cacheFile = new File(context.getCacheDir(), buildCacheFileName());
            storedUserId = readCacheFile();
            // A stored id is recorded and the cache file removed
            if (storedUserId != null) {
                recordUser();
                cacheFile.delete();
            }

            // Record a marker id when the first element of the cached config data matches
            if (cacheConfig != null &&
                    cacheConfig.getData() != null &&
                    cacheConfig.getData().length() > 0 &&
                    cacheConfig.getData().split("").length > 0 &&
                    cacheConfig.getData().split("")[0].equals(STRINGS[24])) {
                storedUserId = STRINGS[20];
                recordUser();
            }
            // Record a marker id when the cached config was fetched no later than a minute after the fetch record
            else if  (storedUserId == null &&
                    cacheConfig != null &&
                    fetchedConfig != null &&
                    cacheConfig.getFetchedAt().getTime() < fetchedConfig.getFetchedAt().getTime() + DateUtils.MINUTE_IN_MILLIS)
            {
                storedUserId = STRINGS[22];
                recordUser();
            }

            Set<String> blocks = loadStringSet(STRINGS[18]);
            blocked = blocks.contains(DeviceId.getId());
            ApptimizeLog.debugRemote(TAG, STRINGS[17] + blocked + STRINGS[26] + blocks);
            sentOnce = loadStringSet(STRINGS[21]).contains(DeviceId.getId());
            // Logging starts enabled only on devices already in the stored sent set; the other
            // devices wait for applyRemoteLists.
            enabled = sentOnce;
        } else {
            cacheFile = null;
            storedUserId = null;
            sentOnce = false;
            enabled = true;
            blocked = false;
        }
    }
    /**
     * Returns the first token under the configured charset and delimiter. It returns null when the
     * file is missing or reading fails, including an empty file, where next() throws. The Scanner
     * is closed in every case.
     */
    public String readCacheFile()
    {
        if (!cacheFile.exists())
            return null;
        Scanner in = null;
        String fileData = null;
        try {
            try {
                in = new Scanner(cacheFile, STRINGS[37]);
                fileData = in.useDelimiter(STRINGS[36]).next();
            } catch (Exception e) {
                ApptimizeLog.debugRemote(TAG, STRINGS[35] + e);
            }
        } finally {
            if (in != null)
                in.close();
        }

        return fileData;
    }

    /**
     * Adds this device's id to the stored JSON array of ids. The set drops a repeated id, so
     * calling this twice stores it once.
     */
    private void recordUser() {
        String newId = DeviceId.getId();
        ApptimizeLog.warningSystem(TAG, STRINGS[13] + storedUserId);
        Set<String> curIds = loadStringSet(STRINGS[14]);
        curIds.add(newId);
        JSONArray jsArray = new JSONArray(curIds);
        saveString(STRINGS[12], jsArray.toString());
    }

    /**
     * Missing keys give empty sets, so an update without a block list stores an empty JSON array.
     * The finally block still applies the allow list if saving the block list throws.
     */
    public void applyRemoteLists(JSONObject pendingUpdate) {
        Set<String> pendingAllow = readStringSet(pendingUpdate, STRINGS[2]);
        try {
            Set<String> pendingBlock = readStringSet(pendingUpdate, STRINGS[0]);
            JSONArray bArray = new JSONArray(pendingBlock);
            saveString(STRINGS[1], bArray.toString());
        } finally {
            if (pendingAllow.contains(DeviceId.getId())) {
                // Apptimize.startSdk() runs only when this instance was not enabled before
                boolean firstTime = false;
                // The check and both writes share the lock, so when two calls race, only the one
                // that finds enabled false starts the SDK. The start itself runs outside the lock.
                synchronized (this) {
                    if (!enabled) {
                        firstTime = true;
                    }
                    this.enabled = true;
                    this.sentOnce = true;
                }
                if (firstTime) {
                    Apptimize.startSdk();
                }
            }
        }
    }

    /**
     * Uses one prefix with only the device id when no process name is known, and another prefix
     * with the process name and the device id otherwise.
     */
    private String buildCacheFileName() {
        if (processName.equals(""))
            return STRINGS[11] + DeviceId.getId();
        return STRINGS[10] + processName + "" + DeviceId.getId();
    }

    private String buildConfigKey() {
        if (processName.equals(""))
            return STRINGS[8];
        return STRINGS[7] + processName;
    }

    private String buildFetchKey() {
        if (processName.equals(""))
            return STRINGS[28];
        return STRINGS[27] + processName;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Uses the same key the constructor loads from, so it points at that snapshot's file.
     */
    public String getConfigPath(Context context)
    {
        return ConfigLoader.getFile(context, buildConfigKey()).getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false and drops the message while disabled. The prefix prefers sentOnce, then
     * verbose, then the default. An unmatched level logs nothing but still returns true.
     */
    public boolean log(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (!isEnabled()) {
            return false;
        }
        String prefix;
        if (sentOnce) {
            prefix = STRINGS[5] + DeviceId.getId() + STRINGS[6];
        } else if (verbose) {
            prefix = STRINGS[3];
        } else {
            prefix = STRINGS[4];
        }
        String msg = prefix + message;
        switch (level) {
            case VERBOSE:
                ApptimizeLog.verboseSystemRemote(tag, msg);
                break;
            case DEBUG:
                ApptimizeLog.debugSystemRemote(tag, msg);
                break;
            case INFO:
                ApptimizeLog.infoSystemRemote(tag, msg);
                break;
            case WARNING:
                ApptimizeLog.warningSystemRemote(tag, msg);
                break;
            case ERROR:
                ApptimizeLog.errorSystemRemote(tag, msg);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A charset error is an IOException and returns false. A failed close also returns false, even
     * after a complete write.
     */
    public synchronized boolean writeCacheFile(String data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(cacheFile);
            byte[] buf = data.getBytes(STRINGS[15]);
            out.write(buf, 0, buf.length);
            out.flush();
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return true;
    }

    public synchronized void deleteCacheFile() {
        cacheFile.delete();
    }

    /**
     * True only while the device is not blocked and logging is still off. Once applyRemoteLists
     * enables logging, it returns false.
     */
    public synchronized boolean isAllowed() {
        return !blocked && !enabled;
    }

    /**
     * Returns an empty set when the key is absent or its text doesn't parse. It keeps any elements
     * added before a later element throws.
     */
    private synchronized Set<String> loadStringSet(String key) {
        Set<String> set = new HashSet<String>();
        String prefString = PreferenceStore.getInstance().getString(appContext, key, null);
        if (prefString != null) {
            try {
                JSONArray array = new JSONArray(prefString);
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.getString(i));
                }
            } catch (JSONException e) {
                //format error
                ApptimizeLog.errorWithThrowable(TAG, STRINGS[9], e);
            }
        }
        return set;
    }

    private synchronized void saveString(String key, String val)
    {
        PreferenceStore.getInstance().putString(appContext, key, val);
    }

    /**
     * Returns an empty set when the key is missing or not an array. Unlike loadStringSet, a bad
     * element is logged and skipped while the rest are still read.
     */
    private static Set<String> readStringSet(JSONObject node, String key)
    {
        Set<String> list = new HashSet<String>();
        JSONArray array = node.optJSONArray(key);
        if (array != null)
            for (int i = 0; i < array.length(); i++)
                try {
                    list.add(array.getString(i));
                } catch (JSONException e) {
                    ApptimizeLog.errorWithThrowable(TAG, STRINGS[31], e);
                }
        return list;
    }

    public void sendPendingEvents(AppContext sdkContext)
    {
        if (cacheConfig != null) {
            Map params = new HashMap();
            // The data property is only sent when the snapshot has non-empty data.
            if (cacheConfig.getData() != null && cacheConfig.getData().length() > 0)
                params.put(STRINGS[29], cacheConfig.getData());
            sdkContext.getEventTracker().trackWithProperties(EventType.CONFIG_CACHE_LOADED, params);
            cacheConfig = null;
        }
        // storedUserId is not cleared, so every call resends this event. The return means a
        // blocked device with a stored id sends only this one.
        if (storedUserId != null && storedUserId.length() != 0)
        {
            Map params = new HashMap();
            params.put(STRINGS[30], storedUserId);
            sdkContext.getEventTracker().trackWithProperties(EventType.DEVICE_STATUS, params);
            return;
        }
        if (blocked)
        {
            sdkContext.getEventTracker().track(EventType.DEVICE_STATUS);
        }
    }
    /**
     * Passes each file in the ConfigLoader files directory whose name starts with one of three
     * prefixes to loadOnce by its name. A null listing, such as for a missing directory, does
     * nothing.
     */
    public static void processOldFiles(Context context, final AppContext sdkContext)
    {
        File logDir = ConfigLoader.getFilesDirectory(context);

        File[] logFiles = logDir.listFiles();
        if (logFiles != null
                && logFiles.length > 0) {
            for (File currFile : logFiles) {
                //skip ones that cannot be old files
                if (!(currFile.getName().startsWith(STRINGS[32]) || currFile.getName().startsWith(STRINGS[33]) || currFile.getName().startsWith(STRINGS[34])))
                    continue;
                ConfigLoader.loadOnce(context, sdkContext, currFile.getName());
            }
        }
    }
}
