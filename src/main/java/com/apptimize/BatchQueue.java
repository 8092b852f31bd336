package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class BatchQueue implements ImageListener
{
    static final String TAG = BatchQueue.class.getSimpleName();

    final Map<Drawable, URI> drawableToUri = new HashMap<Drawable, URI>();
    final Map<URI, Drawable> uriToDrawable = new HashMap<URI, Drawable>();
    private final Context context;

    public BatchQueue(Context context)
    {
        this.context = context;
    }

    public Resources getResources()
    {
        return context.getResources();
    }

    @Override
    public synchronized void onImageLoaded(URI uri, Bitmap bitmap, int batchNumber)
    {
        uriToDrawable.put(uri, new BitmapDrawable(getResources(), bitmap));
    }
}
