/*
 * Gathers device and app facts for the SDK: a device serial, a debuggable verdict taken from the
 * app's flags or signing certificates, process names from the package and activity managers, and a
 * JSON description of the device. A static block fills the string table before any method runs,
 * and every log message, property name, command and JSON key is then read from it by index. The
 * serial and the debuggable verdict are cached in static fields after their first lookup, so later
 * calls skip reflection, external commands and certificate parsing. App key verification submits a
 * token request to a background pool and blocks the calling thread until that request finishes.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    public static final String TAG;
    /**
     * Tokens that a signing certificate's subject must all contain for hasExpectedSignature to
     * return true; filled from three table entries in the static block.
     */
    private static final Set expectedSubjectTokens;
    /**
     * Null until isDebuggable first runs; read and written only inside that synchronized method.
     */
    private static Boolean cachedDebuggable = null;
    /**
     * Null until getDeviceSerial gets a non-null result; a null result leaves it null, so the next
     * call repeats the lookup.
     */
    private static String cachedSerial = null;
    private static final String[] strings;

    static {
        // String table, XOR-encoded with a repeating five-value key
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];

        for(int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();

            for(int position = 0; position < chars.length; position++) {
                int key;
                // The key cycles with the character position modulo 5, so position 7 uses 7 % 5 =
                // 2, key 102, and position 10 starts over at 112.
                switch(position % 5) {
                    case 0:
                        key = 112;
                        break;
                    case 1:
                        key = 85;
                        break;
                    case 2:
                        key = 102;
                        break;
                    case 3:
                        key = 74;
                        break;
                    default:
                        key = 70;
                }

                chars[position] = (char)(chars[position] ^ key);
            }

            // Interned, so each entry is the pooled instance for its text.
            decoded[index] = (new String(chars)).intern();
        }

        strings = decoded;
        // TAG and expectedSubjectTokens are set only after strings is filled, because the token
        // set reads from the table.
        TAG = DeviceInfo.class.getSimpleName();
        expectedSubjectTokens = new HashSet(Arrays.asList(new String[]{strings[45], strings[43], strings[44]}));
    }

    /**
     * Returns the key stored in preferences under a table name; when none is stored it asks
     * PreferenceStore for one, passing a callback that holds the same reference, then returns
     * whatever the reference holds at that moment, which can be null.
     */
    public static String getSdkKey(Context context, AppContext appContext) {
        Context applicationContext = context.getApplicationContext();
        AtomicReference atomicAppKey = new AtomicReference((Object)null);
        atomicAppKey.set(PreferenceStore.getInstance().getString(applicationContext, strings[0], (String)null));
        if(atomicAppKey.get() == null) {
            PreferenceStore.getInstance().requestAppKey(applicationContext, new AppKeyCallback(atomicAppKey));
        }

        return (String)atomicAppKey.get();
    }

    /**
     * True only on the thread that owns the main looper.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Synchronized so the verdict is computed once and then reused for the life of the process;
     * the arguments of later calls are ignored.
     */
    public static synchronized boolean isDebuggable(Context context, AppContext appContext) {
        if(cachedDebuggable == null) {
            cachedDebuggable = Boolean.valueOf(hasExpectedSignature(context, appContext));
        }

        return cachedDebuggable.booleanValue();
    }

    private static boolean hasExpectedSignature(Context context, AppContext appContext) {
        // A nonzero shared flow flag makes the certificate loop stop after its first signature.
        int jsonEvent = Apptimize.flowFlag;

        // 2 is ApplicationInfo.FLAG_DEBUGGABLE
        if((context.getApplicationInfo().flags & 2) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        try {
            // 64 is PackageManager.GET_SIGNATURES
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup gives false rather than an exception.
            ApptimizeLog.warningSystemWithThrowable(TAG, strings[29], e);
            return false;
        }

        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance(strings[26]);
        } catch (CertificateException e) {
            ApptimizeLog.warningSystemWithThrowable(TAG, strings[28], e);
            return false;
        }

        Signature[] signatures = packageInfo.signatures;
        int count = signatures.length;
        int index = 0;

        while(index < count) {
            Signature signature = signatures[index];

            try {
                // Each signature's bytes are parsed as an X.509 certificate; a parse failure is
                // logged and the next signature is tried.
                X509Certificate certificate = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                HashSet subjectTokens = new HashSet(Arrays.asList(certificate.getSubjectX500Principal().getName().split("")));
                // True as soon as any one certificate's subject token set holds all the expected
                // tokens; duplicates in the subject do not matter because both sides are sets.
                if(subjectTokens.containsAll(expectedSubjectTokens)) {
                    return true;
                }

                if((packageInfo.applicationInfo.flags & 2) != 0 && appContext != null) {
                    appContext.getEventTracker().trackWithProperties(EventType.DEBUG_CERTIFICATE, new CertificateEvent(certificate));
                }
            } catch (CertificateException e) {
                ApptimizeLog.warningWithThrowable(TAG, strings[27], e);
            }

            ++index;
            if(jsonEvent != 0) {
                break;
            }
        }

        return false;
    }

    /**
     * Prefers a device name set in the options; otherwise joins the model with the first six
     * serial characters, e.g. model X1 and serial ABCDEF123 give "X1 ABCDEF". The serial then
     * needs at least six characters or substring throws StringIndexOutOfBoundsException.
     */
    public static String getDeviceName(ApptimizeOptions apptimizeOptions, String serial) {
        if(apptimizeOptions.getDeviceName() != null) {
            return apptimizeOptions.getDeviceName();
        } else {
            String modelName = Build.MODEL;
            String serialTruncated = serial.substring(0, 6);
            return modelName + " " + serialTruncated;
        }
    }

    /**
     * The debuggable flag is passed in, so this builder does no certificate work itself; keys and
     * two fixed values come from the string table.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean debuggable) {
        JSONObject deviceObj = new JSONObject();
        try {
            deviceObj.put(strings[14], strings[13]);
            deviceObj.put(strings[15], strings[16]);
            deviceObj.put(strings[11], Build.VERSION.RELEASE);
            deviceObj.put(strings[12], debuggable);
            deviceObj.put(strings[17], getAppVersionName(context));
        } catch (JSONException e) {
            // JSONObject.put declares JSONException, so it is rethrown unchecked instead of being
            // added to this method's signature.
            throw sneakyThrow(e);
        }
        return deviceObj;
    }

    /**
     * Reads a Java system property named by the string table, with a table default when it is
     * unset; getDeviceSerial uses it as its last fallback.
     */
    public static String getSystemPropertyValue() {
        String propertyName = strings[30];
        return System.getProperty(propertyName, strings[31]);
    }

    /**
     * Tries sources in order and caches the first result: a static method found by reflection and
     * called with one String argument, then the first line printed by an external command, then
     * the system property. Reflection failures are only logged so the command still runs; an
     * IOException from the command tracks SERIAL_READ_FAILED, which needs a non-null appContext.
     */
    public static String getDeviceSerial(AppContext appContext) {
        String strSerial;
        if(cachedSerial != null) {
            strSerial = cachedSerial;
        } else {
            String className = strings[39];
            String methodName = strings[37];

            try {
                Class reflectedClass = Class.forName(className);
                Method getMethod = reflectedClass.getMethod(methodName, new Class[]{String.class});
                // The method is static, so the receiver is null.
                strSerial = (String)getMethod.invoke((Object)null, new Object[]{strings[42]});
                cachedSerial = strSerial;
                return strSerial;
            } catch (ClassNotFoundException e) {
                ApptimizeLog.infoWithThrowable(TAG, strings[34], e);
            } catch (NoSuchMethodException e) {
                ApptimizeLog.infoWithThrowable(TAG, strings[41], e);
            } catch (IllegalAccessException e) {
                ApptimizeLog.errorWithThrowable(TAG, strings[36], e);
            } catch (InvocationTargetException e) {
                ApptimizeLog.errorWithThrowable(TAG, strings[40], e);
            }

            // Fall back to running an external command and reading its first line
            String command = strings[35];

            try {
                Process process = Runtime.getRuntime().exec(command);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    // Only the first line is kept; readLine returns null on empty output, and that
                    // null is returned.
                    String firstLine = reader.readLine();
                    cachedSerial = firstLine;
                    return firstLine;
                } finally {
                    // The process is destroyed after reading whether or not the read succeeded.
                    process.destroy();
                }
            } catch (IOException e) {
                ApptimizeLog.errorWithThrowable(TAG, strings[38], e);
                appContext.getEventTracker().track(EventType.SERIAL_READ_FAILED);
                strSerial = getSystemPropertyValue();
                cachedSerial = strSerial;
                return strSerial;
            }
        }
        return strSerial;
    }

    /**
     * Eligible means the serial starts with one table prefix, is not exactly one table value and
     * is not excluded; each serial helper goes through getDeviceSerial, so only the first call
     * does the lookup.
     */
    public static boolean isEligibleSerial(AppContext appContext) {
        String serial = getDeviceSerial(appContext);
        return serial.startsWith(strings[10]) && !serial.equals(strings[9])?!isExcludedSerial(appContext):false;
    }

    public static boolean isExcludedSerial(AppContext appContext) {
        String serial = getDeviceSerial(appContext);
        return serial.equals(strings[3]) || serial.startsWith(strings[2]);
    }

    public static boolean hasSerialSuffix(AppContext appContext) {
        return getDeviceSerial(appContext).endsWith(strings[18]);
    }

    public static boolean isSerialEquals(AppContext appContext) {
        return getDeviceSerial(appContext).equals(strings[1]);
    }

    /**
     * Starts from settings whose value is the empty string; below API level 14 that object is
     * returned as is, otherwise the result of SettingsResolver.resolve is returned.
     */
    public static DeviceSettings createInstallState(Context context) {
        DeviceSettings installState = new DeviceSettings();
        DeviceSettings.setValue(installState, "");
        return Build.VERSION.SDK_INT < 14?installState:SettingsResolver.resolve(context, installState);
    }

    /**
     * A stored true flag short-circuits to success without any network work; otherwise the
     * settings value is checked against the key and a token request decides.
     */
    public static boolean verifyAppKey(Context context, String sdkKey, DeviceSettings deviceSettings, InstallCallback installCallback, AppContext appContext) {
        boolean isCached = PreferenceStore.getInstance().getBoolean(context, strings[23], false);
        if(isCached) {
            ApptimizeLog.debug(TAG, strings[25]);
            return true;
        } else {
            String prefix = DeviceSettings.getValue(deviceSettings);
            // The settings value needs at least 12 characters and the SDK key must end with its
            // first 12, e.g. value "abcdefghijklmnop" needs a key ending in "abcdefghijkl";
            // anything shorter returns false at once.
            if(prefix.length() >= 12 && sdkKey.endsWith(prefix.substring(0, 12))) {
                AtomicBoolean verified = new AtomicBoolean(false);
                TokenRequest tr = new TokenRequest(prefix, installCallback, context, appContext, verified);
                // The request reports success only through the shared AtomicBoolean; this thread
                // waits on the future, so a call on the main thread stalls it until the request
                // ends.
                Future tkFuture = ThreadPools.background.submit(tr);

                try {
                    tkFuture.get();
                } catch (InterruptedException e) {
                    // Restores the interrupt status before wrapping, so code up the stack can
                    // still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                }

                if(verified.get()) {
                    PreferenceStore.getInstance().putBoolean(context, strings[22], true);
                    return true;
                } else {
                    // The error log ends with the full settings value.
                    ApptimizeLog.error(TAG, strings[24] + prefix);
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /** The token request's body: this device's description. */
    public static String buildRequestParams(Context context, AppContext appContext) {
        // Goes through the cached debuggable check, so the first call may parse signing
        // certificates.
        return buildDeviceInfo(context, isDebuggable(context, appContext)).toString();
    }

    /**
     * Compares the application's declared process name with the name of the running process; a
     * failed package lookup gives false.
     */
    public static boolean isMainProcess(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String manifestProcessName = packageInfo.applicationInfo.processName;
            String currentProcessName = getCurrentProcessName(context);
            return manifestProcessName.equals(currentProcessName);
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLog.errorSystem(TAG, strings[8]);
            return false;
        }
    }

    /**
     * True when any activity declares a process other than the application's, and also when the
     * package lookup fails. A null activities array counts as no activities; with a nonzero shared
     * flow flag only the first activity is checked.
     */
    public static boolean hasForeignActivity(Context context) {
        int jsonEvent = Apptimize.flowFlag;

        try {
            String packageName = context.getPackageName();
            // 1 is PackageManager.GET_ACTIVITIES
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 1);
            ActivityInfo[] activities = packageInfo.activities;
            int count = activities == null ? 0 : activities.length;
            int index = 0;

            while(index < count) {
                ActivityInfo currentActivity = activities[index];
                if(!currentActivity.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }

                ++index;
                if(jsonEvent != 0) {
                    return false;
                }
            }

            return false;
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLog.errorSystem(TAG, strings[7]);
            return true;
        }
    }

    /**
     * Finds this process's name by matching its pid in the running app process list; returns the
     * empty string with a warning when the list is null or no entry matches, and with a nonzero
     * flow flag only the first entry is compared.
     */
    public static String getCurrentProcessName(Context context) {
        int jsonEvent = Apptimize.flowFlag;
        ActivityManager activityManager = (ActivityManager)context.getSystemService(strings[6]);
        List runningProcesses = activityManager.getRunningAppProcesses();
        if(runningProcesses == null) {
            ApptimizeLog.warningSystem(TAG, strings[4]);
            return "";
        } else {
            Iterator iterator = runningProcesses.iterator();

            while(iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo proc = (ActivityManager.RunningAppProcessInfo)iterator.next();
                if(proc.pid == android.os.Process.myPid()) {
                    return proc.processName;
                }

                if(jsonEvent != 0) {
                    break;
                }
            }

            ApptimizeLog.warningSystem(TAG, strings[5]);
            return "";
        }
    }

    /**
     * Returns the process a service declares in the package, matched by exact equality with
     * ServiceInfo.name; not found or a failed lookup gives the empty string, and with a nonzero
     * flow flag only the first service is compared.
     */
    public static String getServiceProcessName(Context context, String serviceName) {
        int jsonEvent = Apptimize.flowFlag;

        try {
            // 4 is PackageManager.GET_SERVICES
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 4);

            if(packageInfo != null && packageInfo.services != null) {
                ServiceInfo[] services = packageInfo.services;
                int count = services.length;
                int index = 0;

                while(index < count) {
                    ServiceInfo service = services[index];
                    if(service.name != null && service.name.equals(serviceName)) {
                        return service.processName;
                    }

                    ++index;
                    if(jsonEvent != 0) {
                        break;
                    }
                }
            }

            ApptimizeLog.warningSystem(TAG, strings[21] + serviceName + strings[20]);
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLog.errorSystem(TAG, strings[19]);
            return "";
        }
    }

    /**
     * Falls back to a table default when the package lookup fails; versionName can itself be null
     * when the package declares none.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLog.errorWithThrowable(TAG, strings[33], e);
            return strings[32];
        }
    }

    /**
     * Capitalizes only the first letter of the manufacturer, e.g. manufacturer "acme" and model
     * "Z1" give "Acme Z1"; an empty manufacturer makes charAt throw.
     */
    public static String getDeviceDescription() {
        StringBuilder sb = new StringBuilder();
        String manufacturer = Build.MANUFACTURER;
        if(Character.isLowerCase(manufacturer.charAt(0))) {
            sb.append(Character.toUpperCase(manufacturer.charAt(0))).append(manufacturer.substring(1));
        } else {
            sb.append(manufacturer);
        }

        sb.append(" ").append(Build.MODEL);
        return sb.toString();
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * The annotation is looked up on the activity's runtime class; a null activity gives false.
     */
    public static boolean isActivityExplicitlyEnabled(Activity activity) {
        if(activity != null) {
            Class activityClass = activity.getClass();
            if(activityClass.isAnnotationPresent(ApptimizeExplicitlyEnabled.class)) {
                return true;
            }
        }

        return false;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e), so the
        // compiler treats that branch as ending there.
        throw (T) thrown;
    }
}
