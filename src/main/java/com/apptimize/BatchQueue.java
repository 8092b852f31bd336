/*
 * Before a configuration is applied, its JSON is walked for encoded drawable URIs. Each URI is
 * requested from an ImageCache under a fresh batch number, and the task is queued to run once that
 * batch is done. Loaded bitmaps come back through onImageLoaded and are kept as drawables by URI.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies a configuration once its images are loaded: the configuration's image URIs are loaded as one batch of the
 * image cache, and the task runs after that batch (at once when there are none).
 */
public class BatchQueue implements ImageListener, TaskExecutor
{
    static final String TAG = BatchQueue.class.getSimpleName();
    /**
     * Passed to CacheIndex as the most entries kept before the least recently used one is dropped.
     */
    private static final int CACHE_CAPACITY = 100;

    final Map<Drawable, URI> drawableToUri = new HashMap<Drawable, URI>();
    final Map<URI, Drawable> uriToDrawable = new HashMap<URI, Drawable>();
    private final Context context;
    final ImageCache imageCache;
    /**
     * Counts only calls that have images, so each of them gets its own batch number, starting at
     * 1.
     */
    private final AtomicInteger batches = new AtomicInteger();

    public BatchQueue(Context context, ActivityController activityController, ExecutorService executor,
            NetworkStatus networkStatus, AppContext sdkHost)
    {
        this.context = context;
        this.imageCache = new ImageCache(this, context, executor, networkStatus, new CacheIndex(context, CACHE_CAPACITY));
    }

    public Resources getResources()
    {
        return context.getResources();
    }

    @Override
    public synchronized void onImageLoaded(URI uri, Bitmap bitmap, int batchNumber)
    {
        // The batch number is not used here; a second load of the same URI replaces its drawable.
        uriToDrawable.put(uri, new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void executeAsync(ExecutionContext context, Runnable runnable)
    {
        // Runs the same path as executeNow on the calling thread, so a task with no images runs
        // before this returns.
        executeNow(context, runnable);
    }

    @Override
    public void executeNow(ExecutionContext context, Runnable runnable)
    {
        // A LinkedHashSet requests each URI once per call, even when the configuration names it
        // several times, and keeps first-seen order.
        Set<URI> images = new LinkedHashSet<URI>();
        collectImages(context.toJson(), images);
        if (images.isEmpty())
        {
            runnable.run();
            return;
        }
        int batch = batches.incrementAndGet();
        for (URI image : images)
        {
            imageCache.loadImage(image, batch);
        }
        imageCache.runAfterBatch(batch, runnable);
    }

    /** The image URIs a configuration names: the drawables encoded under the drawable key, as DrawableCodecs writes them. */
    private static void collectImages(Object node, Set<URI> images)
    {
        if (node instanceof JSONArray)
        {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++)
            {
                collectImages(array.opt(i), images);
            }
        }
        if (!(node instanceof JSONObject))
        {
            return;
        }
        JSONObject object = (JSONObject) node;
        Object encoded = object.opt(DrawableCodecs.KEY);
        if (encoded instanceof String)
        {
            try
            {
                URI uri = new URI((String) encoded);
                // Only absolute URIs, ones with a scheme, are loaded; a relative string or one
                // that fails to parse is skipped.
                if (uri.isAbsolute())
                {
                    images.add(uri);
                }
            }
            catch (URISyntaxException e)
            {
                // not an image
            }
        }
        // Every value of the object is walked as well, so drawables nested at any depth are found.
        for (Iterator<String> keys = object.keys(); keys.hasNext(); )
        {
            collectImages(object.opt(keys.next()), images);
        }
    }
}
