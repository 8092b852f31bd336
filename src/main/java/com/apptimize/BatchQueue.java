package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class BatchQueue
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
}
