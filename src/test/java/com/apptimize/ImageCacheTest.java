/*
 * Tests ImageCache and BatchQueue against a loopback server that answers every path with the same
 * 4x4 PNG and counts requests. All loading runs on one single-thread executor, so queued tasks run
 * strictly in submission order; the second test depends on this to hold a batch's pending work
 * behind a blocking task. Loaded images reach a listener that records only their URIs in loaded,
 * and awaitBatch waits for a batch by registering a latch through runAfterBatch. Between them the
 * tests cover downloading once and reading from disk afterwards, prefetching without notification,
 * offline loads, and running a configuration's task only after its images.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One worker thread means tasks finish in the order they were queued, which the batch-ordering
     * test relies on.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One index is shared by every cache a test builds, so the second cache in the offline test
     * sees whatever the first one recorded.
     */
    private final CacheIndex index = new CacheIndex(context, 10);
    private final List<URI> loaded = new CopyOnWriteArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void serveAnImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is encoded once, and every request gets these same bytes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] body = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The exact body length is sent, so the client reads exactly the PNG bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        // shutdownNow also interrupts any task still blocked on a latch.
        executor.shutdownNow();
    }

    private URI uri(String name) {
        // The port is read from the running server on each call, so URIs are only valid after
        // serveAnImage has run.
        return URI.create("http://localhost:" + server.getAddress().getPort() + "/" + name);
    }

    private ImageCache cache(boolean networkDisabled) {
        // The listener ignores the bitmap and the batch number and records only the URI.
        return new ImageCache((uri, bitmap, batch) -> loaded.add(uri), context, executor,
                new NetworkStatus(context, networkDisabled, null), index);
    }

    private static void awaitBatch(ImageCache cache, int batch) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The callback counts the latch down; the 10 second limit makes a batch that never
        // completes fail the test instead of hanging it.
        cache.runAfterBatch(batch, done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void downloadsOnceThenReadsFromDiskAndRunsBatchCallbacksAfterTheBatch() throws Exception {
        ImageCache cache = cache(false);
        // Two different images in batch 1 mean two downloads.
        cache.loadImage(uri("a.png"), 1);
        cache.loadImage(uri("b.png"), 1);
        awaitBatch(cache, 1);
        assertEquals(2, loaded.size());
        // The download is stored under getCacheDirectory with the name toFileName gives the URI.
        assertTrue(new File(ImageCache.getCacheDirectory(context), ImageCache.toFileName(uri("a.png"))).exists());

        // Loading a.png again in a new batch notifies the listener a third time, but the request
        // count stays at 2, so the image came from disk.
        cache.loadImage(uri("a.png"), 2);
        awaitBatch(cache, 2);
        assertEquals(3, loaded.size());
        assertEquals(2, requests.get());
        assertNotNull(cache.loadFromDisk(uri("a.png")));
    }

    @Test
    public void aCallbackRegisteredWhileABatchLoadsRunsAfterItsImages() throws Exception {
        ImageCache cache = cache(false);
        CountDownLatch firstDone = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        cache.loadImage(uri("e.png"), 7);
        // This task holds the only worker thread until release is counted down, so the f.png load
        // queued after it cannot start before the batch callback is registered.
        executor.submit(() -> {
            firstDone.countDown();
            return release.await(10, TimeUnit.SECONDS);
        });
        // the first load is done and its batch's runner waits in the queue while the batch asks for one more
        assertTrue(firstDone.await(10, TimeUnit.SECONDS));
        cache.loadImage(uri("f.png"), 7);
        List<Integer> seen = new CopyOnWriteArrayList<>();
        CountDownLatch ran = new CountDownLatch(1);
        // The callback is registered while f.png is still waiting in the queue for batch 7.
        cache.runAfterBatch(7, () -> {
            seen.add(loaded.size());
            ran.countDown();
        });
        release.countDown();
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // The callback saw two loaded images, so it ran after f.png and not after e.png alone.
        assertEquals(Collections.singletonList(2), seen);
    }

    @Test
    public void prefetchStoresWithoutNotifying() throws Exception {
        ImageCache cache = cache(false);
        // One request and an empty listener list show that prefetch stores the image without
        // notifying.
        cache.prefetch(Collections.singleton(uri("c.png")));
        awaitBatch(cache, 3);
        assertEquals(1, requests.get());
        assertTrue(loaded.isEmpty());

        // The later load is served from what prefetch stored: one notification, still one request.
        cache.loadImage(uri("c.png"), 4);
        awaitBatch(cache, 4);
        assertEquals(1, loaded.size());
        assertEquals(1, requests.get());
    }

    @Test
    public void offlineLoadsNothingAndIsNotRecordedAsCached() throws Exception {
        ImageCache offline = cache(true);
        // Offline, the batch still completes, but nothing is requested and nothing is reported.
        offline.loadImage(uri("d.png"), 5);
        awaitBatch(offline, 5);
        assertEquals(0, requests.get());
        assertTrue(loaded.isEmpty());

        ImageCache online = cache(false);
        // A new online cache sharing the same index downloads d.png, so the offline attempt left
        // no cached entry behind.
        online.loadImage(uri("d.png"), 6);
        awaitBatch(online, 6);
        assertEquals(1, requests.get());
        assertEquals(1, loaded.size());
    }

    @Test
    public void theBatchQueueRunsAConfigurationsTaskAfterItsImagesOrAtOnceWithoutImages() throws Exception
    {
        // The queue gets the same executor and an online NetworkStatus; its other arguments are
        // null.
        BatchQueue queue = new BatchQueue(context, null, executor, new NetworkStatus(context, false, null), null);
        URI image = uri("e.png");
        List<Boolean> ran = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // The configuration's single variant holds the image URL, so its task runs only after that
        // image has been loaded into uriToDrawable, which makes it record true.
        queue.executeAsync(context(new JSONObject().put("", image.toString())), () -> {
            ran.add(queue.uriToDrawable.containsKey(image));
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // With no images, executeNow runs the task before it returns, so false is already in the
        // list when the assertion below runs.
        queue.executeNow(context(new JSONObject()), () -> ran.add(false));
        assertEquals(List.of(true, false), ran);
        // Only the image from the first configuration was requested.
        assertEquals(1, requests.get());
    }

    /**
     * Builds a minimal ExecutionContext whose JSON wraps the given object as the only entry of a
     * variants array, with fixed priority 0 and id config.
     */
    private static ExecutionContext context(JSONObject value) {
        return new ExecutionContext() {
            public JSONObject toJson() { return new JSONObject().put("variants", new JSONArray().put(value)); }
            public int getPriority() { return 0; }
            public String getId() { return "config"; }
        };
    }
}
