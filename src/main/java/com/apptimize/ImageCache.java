/*
 * Loads bitmaps for URIs on an executor and groups the loads into numbered batches. URIs with a
 * network scheme are served from files under the app's files directory before the network is
 * tried. loadImage counts each load in pendingLoads and queues a LoadImageTask. finishLoad lowers
 * the count and, at zero, drops the batch and queues a BatchCallbackRunner, while
 * takeBatchCallbacks hands over the callbacks registered with runAfterBatch. Each loaded bitmap
 * goes to the ImageListener with its batch number after an access is recorded in the CacheIndex,
 * and pendingLoads is only touched inside synchronized code.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class ImageCache
{
    private static final String TAG;
    Context context;
    private ExecutorService executor;
    final CacheIndex cacheIndex;
    private ImageListener listener;
    private final NetworkStatus networkStatus;
    /**
     * Callbacks per batch number; lists are created and appended under the instance lock in
     * runAfterBatch and removed whole by takeBatchCallbacks.
     */
    final Map<Integer, List<Runnable>> batchCallbacks = new ConcurrentHashMap<Integer, List<Runnable>>();
    /**
     * Loads queued but not yet finished, per batch; an entry exists only while its count is at
     * least one, so containsKey means the batch is still loading.
     */
    private final Map<Integer, Integer> pendingLoads = new HashMap<Integer, Integer>();

    /**
     * Filled once during static initialization and read by fixed index for log messages, the cache
     * directory name and the scheme checks.
     */
    private static final String[] strings;
    
    static {
        // Encoded string table; each entry is XOR-decoded with a five-value key.
        final String[] encoded = { "", "", "", "", "", "", "", "", "" };
        final String[] strings2 = new String[9];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
                final int key;
                // The key cycles with the character position, so position 7 uses the same key as
                // position 2.
                switch (index % 5) {
                    case 0:
                        key = 118;
                        break;
                    case 1:
                        key = 87;
                        break;
                    case 2:
                        key = 45;
                        break;
                    case 3:
                        key = 104;
                        break;
                    default:
                        key = 107;
                        break;
                }
                chars[index] = (char)(chars[index] ^ key);
                index++;
            }
            // Interning lets equal decoded entries share one String instance.
            strings2[n] = new String(chars).intern();
        }
        strings = strings2;
        TAG = ImageCache.class.getSimpleName();
    }
    
    public ImageCache(final ImageListener listener, final Context context, final ExecutorService executor, final NetworkStatus networkStatus, final CacheIndex cacheIndex) {
        this.listener = listener;
        this.context = context;
        this.executor = executor;
        this.networkStatus = networkStatus;
        this.cacheIndex = cacheIndex;
        // A CloseTask is queued during construction, so the executor must already accept tasks;
        // every field is assigned before it is submitted.
        executor.submit(new CloseTask(this));
    }
    
    public void loadImage(final URI uri, final int batchNumber) {
        synchronized (this) {
            // A missing entry starts the batch at one; otherwise the count grows, e.g. two queued
            // loads leave 2.
            final Integer pending = this.pendingLoads.get(batchNumber);
            this.pendingLoads.put(batchNumber, pending == null ? 1 : pending + 1);
        }
        // The count is raised before the task is queued, so the batch never looks finished while
        // one of its loads is still queued.
        this.executor.submit(new LoadImageTask(this, uri, batchNumber));
    }

    final synchronized void finishLoad(final int batchNumber) {
        // Needs a count from loadImage; with no entry, unboxing null throws NullPointerException.
        // Example: a count of 2 becomes 1 and is stored back; a count of 1 becomes 0 and falls
        // through.
        final int pending = this.pendingLoads.get(batchNumber) - 1;
        if (pending > 0) {
            this.pendingLoads.put(batchNumber, pending);
            return;
        }
        // Removing the entry before queuing the runner lets takeBatchCallbacks treat the batch as
        // finished.
        this.pendingLoads.remove(batchNumber);
        this.executor.submit(new BatchCallbackRunner(this, batchNumber));
    }

    public synchronized void runAfterBatch(final int batchNumber, final Runnable callback) {
        List<Runnable> callbacks = this.batchCallbacks.get(batchNumber);
        if (callbacks == null) {
            callbacks = new ArrayList<Runnable>();
            this.batchCallbacks.put(batchNumber, callbacks);
        }
        callbacks.add(callback);
        // With no loads pending, because none started or all have finished, no finishLoad would
        // queue a runner, so one is queued now; if loads are pending, the runner queued at count
        // zero picks this callback up.
        if (!this.pendingLoads.containsKey(batchNumber)) {
            this.executor.submit(new BatchCallbackRunner(this, batchNumber));
        }
    }

    /** The batch's callbacks, once none of its loads is pending; a runner submitted before later loads finds none. */
    final synchronized List<Runnable> takeBatchCallbacks(final int batchNumber) {
        return this.pendingLoads.containsKey(batchNumber) ? null : this.batchCallbacks.remove(batchNumber);
    }
    
    /**
     * Network-scheme URIs try the disk copy first; other schemes and disk misses go to
     * fetchFromNetwork. The listener is called only when a bitmap was obtained, so a failed load
     * gives no callback.
     */
    final void deliverImage(final URI uri, final int batchNumber) {
        if (this.isNetworkUri(uri)) {
            final Bitmap cached = this.loadFromDisk(uri);
            if (cached != null) {
                this.cacheIndex.recordAccess(uri);
                this.listener.onImageLoaded(uri, cached, batchNumber);
                return;
            }
        }
        final Bitmap fetched = this.fetchFromNetwork(uri);
        if (fetched != null) {
            this.cacheIndex.recordAccess(uri);
            this.listener.onImageLoaded(uri, fetched, batchNumber);
        }
    }
    
    /**
     * Returns null when offline, on a connection or read failure, or when the bytes don't decode
     * as an image. A URI already in the index is touched there and read from disk with no request.
     */
    Bitmap fetchFromNetwork(final URI uri) {
        if (!this.networkStatus.isConnected()) {
            ApptimizeLog.debug(ImageCache.TAG, ImageCache.strings[0] + uri);
            return null;
        }
        if (this.cacheIndex.contains(uri)) {
            this.cacheIndex.touch(uri);
            return this.loadFromDisk(uri);
        }
        try {
            final URLConnection connection = uri.toURL().openConnection();
            // Each timeout is 15000 ms, i.e. 15 seconds to connect and 15 seconds for any single
            // wait while reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();
            final byte[] bytes = CryptoUtil.readAll(new BufferedInputStream(connection.getInputStream()));
            // The raw bytes are saved before decoding, so they reach disk even if BitmapFactory
            // then returns null; a save failure is only logged.
            this.saveToDisk(uri, bytes);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        catch (MalformedURLException ex) {
            ApptimizeLog.infoSystemWithThrowable(ImageCache.TAG, ImageCache.strings[2], ex);
            return null;
        }
        catch (SocketTimeoutException ex2) {
            ApptimizeLog.infoSystem(ImageCache.TAG, ImageCache.strings[1] + uri);
            return null;
        }
        catch (IOException ex3) {
            ApptimizeLog.warningSystemWithThrowable(ImageCache.TAG, ImageCache.strings[3], ex3);
            return null;
        }
    }
    
    /**
     * The file name comes from toFileName inside the cache directory; returns null when the file
     * is absent, when decoding yields nothing, or when opening or reading throws.
     */
    public Bitmap loadFromDisk(final URI uri) {
        final File file = new File(getCacheDirectory(this.context), this.toFileName(uri));
        if (!file.exists()) {
            return null;
        }
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        }
        catch (Exception ex) {
            ApptimizeLog.infoSystemWithThrowable(ImageCache.TAG, ImageCache.strings[4] + uri, ex);
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception ex2) {
                // ignored; the read already failed
            }
            return null;
        }
    }
    
    public void saveToDisk(final URI uri, final byte[] bytes) {
        // Overwrites any existing file for the URI; errors, including a missing cache directory,
        // are logged and swallowed.
        final File file = new File(getCacheDirectory(this.context), this.toFileName(uri));
        try (final FileChannel channel = new FileOutputStream(file).getChannel()) {
            channel.write(ByteBuffer.wrap(bytes));
        }
        catch (Exception ex) {
            ApptimizeLog.infoSystemWithThrowable(ImageCache.TAG, ImageCache.strings[7] + uri, ex);
        }
    }
    
    public boolean isNetworkUri(final URI uri) {
        final String scheme = uri.getScheme();
        // getScheme returns null for a relative URI, so such a URI throws NullPointerException
        // here; the scheme is compared with two table entries.
        return scheme.equals(ImageCache.strings[6]) || scheme.equals(ImageCache.strings[5]);
    }
    
    public static File getCacheDirectory(final Context context) {
        // Only the path is built, a subdirectory of Context.getFilesDir() named by a table entry;
        // nothing is created.
        return new File(context.getFilesDir().getPath(), ImageCache.strings[8]);
    }
    
    final void ensureCacheDirectory() {
        // mkdir creates only the last level and its boolean result is ignored, so an existing
        // directory and a failure both pass silently.
        getCacheDirectory(this.context).mkdir();
    }
    
    static String toFileName(final URI uri) {
        // Example: a/b/c.png becomes a_b_c.png, keeping each cached file directly inside the cache
        // directory.
        return uri.toString().replace('/', '_');
    }
    
    public void prefetch(final Set<URI> set) {
        // The set goes to a PrefetchTask on the executor; the call returns without waiting.
        this.executor.submit(new PrefetchTask(this, set));
    }
}
