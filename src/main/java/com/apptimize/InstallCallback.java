/*
 * Sends HTTP requests described by Request tasks and reports each outcome through a four-way
 * Callback. The fetch methods and requestConnection wrap a URL, an optional body and an optional
 * auth token in a task and pass it to execute. execute checks connectivity, opens the connection
 * through openConnection and sets shared headers. It posts a gzip-compressed body when one is
 * present and maps the response code to onNotModified, onSuccess or onFailure. Every public
 * request method and execute synchronize on the instance, so one instance runs its requests one at
 * a time on the caller's thread.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallCallback implements ConnectionSource {
    /**
     * execute reports through one of these: onCancelled when offline, onNotModified for 304,
     * onSuccess for 200, onFailure for any other code or an I/O error.
     */
    public interface Callback<T> {
        void onCancelled();

        void onNotModified();

        /**
         * execute disconnects the connection after this returns, so any reading from it must
         * happen during the call.
         */
        void onSuccess(T result, HttpURLConnection connection);

        void onFailure();
    }

    static final String TAG;
    private final AppInfo appInfo;
    final String appKey;
    final SdkConfig2 config;
    private final AppContext deviceInfo;
    private final NetworkStatus networkStatus;
    final Random random;
    
    /**
     * When true, execute skips its early returns after a 304 or 200; it is read once per request,
     * so a change mid-request does not affect that request.
     */
    public static boolean debugEnabled;
    private static final String[] strings;
    
    static {
        // Encoded string table; each entry is XOR-decoded with a five-value key.
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Sized to match the 24 encoded entries.
        final String[] decoded = new String[24];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
                final int key;
                // Position modulo 5 selects the key, e.g. positions 0, 5 and 10 share one key.
                switch (index % 5) {
                    case 0:
                        key = 51;
                        break;
                    case 1:
                        key = 43;
                        break;
                    case 2:
                        key = 111;
                        break;
                    case 3:
                        key = 19;
                        break;
                    default:
                        key = 105;
                        break;
                }
                chars[index] = (char)(chars[index] ^ key);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        TAG = InstallCallback.class.getSimpleName();
    }
    
    public InstallCallback(final SdkConfig2 config, final Random random, final AppInfo appInfo, final String appKey, final AppContext deviceInfo, final NetworkStatus networkStatus) {
        this.config = config;
        this.random = random;
        this.appInfo = appInfo;
        this.appKey = appKey;
        this.deviceInfo = deviceInfo;
        this.networkStatus = networkStatus;
    }
    
    /**
     * Reads the whole stream and decodes it with the charset named by a table entry. A JSON syntax
     * error is logged and gives null; any other exception, such as an IOException from reading or
     * an unknown charset, is rethrown unchanged and undeclared.
     */
    JSONObject parseJson(final InputStream inputStream) {
        try {
            try {
                return new JSONObject(new String(CryptoUtil.readAll(inputStream), InstallCallback.strings[13]));
            }
            catch (JSONException ex) {
                ApptimizeLog.debugWithThrowable(InstallCallback.TAG, InstallCallback.strings[14], ex);
                return null;
            }
        }
        catch (Exception ex) {
            throw sneakyThrow(ex);
        }
    }
    
    private void setRequestHeaders(final HttpURLConnection httpURLConnection, final String authToken) {
        // Joins the app version and the device id into one header value, with table entries before
        // and between them.
        final String string = InstallCallback.strings[19] + this.appInfo.version + InstallCallback.strings[21] + DeviceId.getId();
        httpURLConnection.setRequestProperty(InstallCallback.strings[17], string);
        httpURLConnection.setRequestProperty(InstallCallback.strings[15], this.appKey);
        httpURLConnection.setRequestProperty(InstallCallback.strings[22], InstallCallback.strings[20]);
        httpURLConnection.setRequestProperty(InstallCallback.strings[23], InstallCallback.strings[16]);
        // The auth header is set only when a token is given.
        if (authToken != null) {
            httpURLConnection.setRequestProperty(InstallCallback.strings[18], authToken);
        }
    }
    
    private synchronized <T> void execute(final Request<T> request, final Callback<T> callback) {
        // Captured once so the whole request follows one setting.
        final boolean debugEnabled = InstallCallback.debugEnabled;
        // Offline requests never open a connection and end with onCancelled.
        if (!this.networkStatus.isConnected()) {
            callback.onCancelled();
            return;
        }
        ApptimizeLog.debug(InstallCallback.TAG, InstallCallback.strings[4] + request.tag + InstallCallback.strings[8] + request.url);
        HttpURLConnection openConnection = null;
        try {
            openConnection = this.openConnection(new URL(request.url));
            this.setRequestHeaders(openConnection, request.authToken);
            // The default method is set first and replaced only when there is a body.
            openConnection.setRequestMethod(InstallCallback.strings[9]);
            if (request.body != null) {
                // Output mode and the method must be set before getOutputStream, which starts the
                // request.
                openConnection.setDoOutput(true);
                openConnection.setRequestMethod(InstallCallback.strings[7]);
                openConnection.setRequestProperty(InstallCallback.strings[12], InstallCallback.strings[11]);
                final DataOutputStream dataOutputStream = new DataOutputStream(openConnection.getOutputStream());
                final byte[] compressedBody = CryptoUtil.gzipCompress(request.body);
                // An empty compressed body is still sent, but an event is tracked first.
                if (compressedBody.length == 0) {
                    this.deviceInfo.getEventTracker().track(EventType.EMPTY_REQUEST_BODY);
                }
                dataOutputStream.write(compressedBody);
                dataOutputStream.flush();
                // Closing the stream ends the body before getResponseCode waits for the reply.
                dataOutputStream.close();
            }
            final int responseCode = openConnection.getResponseCode();
            if (responseCode == 304) {
                ApptimizeLog.debugSystem(InstallCallback.TAG, InstallCallback.strings[3] + request.tag);
                callback.onNotModified();
                // With debugEnabled set, control falls through instead of returning, but the later
                // checks exclude the code already handled, so no second callback follows.
                if (!debugEnabled) {
                    return;
                }
            }
            if (responseCode == 200) {
                // request.parse turns the body into the callback's type; the connection passed
                // with it stays connected until execute returns.
                callback.onSuccess(request.parse(new BufferedInputStream(openConnection.getInputStream())), openConnection);
                if (!debugEnabled) {
                    return;
                }
            }
            if (responseCode != 304 && responseCode != 200) {
                ApptimizeLog.warningSystem(InstallCallback.TAG, InstallCallback.strings[2] + request.tag + InstallCallback.strings[1] + responseCode);
                callback.onFailure();
            }
        }
        catch (MalformedURLException ex) {
            ApptimizeLog.warningWithThrowable(InstallCallback.TAG, InstallCallback.strings[0] + request.tag + InstallCallback.strings[6], ex);
            callback.onFailure();
        }
        catch (IOException ex) {
            ApptimizeLog.warningWithThrowable(InstallCallback.TAG, InstallCallback.strings[10] + request.tag + InstallCallback.strings[5], ex);
            callback.onFailure();
        }
        finally {
            // Null only when building the URL or opening the connection threw, so there is nothing
            // to disconnect.
            if (openConnection != null) {
                openConnection.disconnect();
            }
        }
    }
    
    /**
     * A checked IOException from URL.openConnection is rethrown undeclared; inside execute it
     * still lands in the IOException clause. The cast fails with ClassCastException for a URL
     * whose connection is not an HttpURLConnection.
     */
    public HttpURLConnection openConnection(final URL url) {
        try {
            return (HttpURLConnection)url.openConnection();
        }
        catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }
    
    /**
     * Runs the request on the calling thread and returns what ReferenceCallback stored in the
     * reference, or null if it stored nothing.
     */
    public synchronized HttpURLConnection requestConnection(final String url, final String body) {
        final AtomicReference atomicReference = new AtomicReference();
        this.execute(new OpenConnectionTask(this, url, body), new ReferenceCallback(this, atomicReference));
        return (HttpURLConnection)atomicReference.get();
    }
    
    /**
     * The fetch methods differ only in the Request task they build; T comes from that task's parse
     * result.
     */
    public synchronized void fetchKeys(final String url, final Callback<Set<String>> callback) {
        this.execute(new KeysFetchTask(this, url), callback);
    }
    
    public synchronized void fetchConfig(final String url, final String authToken, final Callback<JSONObject> callback) {
        this.execute(new ConfigFetchTask(this, url, authToken), callback);
    }
    
    public synchronized void fetchEvents(final String url, final String body, final Callback<JSONObject> callback) {
        this.execute(new EventsFetchTask(this, url, body), callback);
    }

    public synchronized void fetchToken(final String token, final String params, final Callback<JSONObject> callback) {
        this.execute(new TokenFetchTask(this, token, params), callback);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites and the cast is erased, so the
        // original checked exception is thrown as is; the RuntimeException return type lets
        // callers write throw sneakyThrow(ex) so the compiler sees the branch end.
        throw (T)thrown;
    }
}
