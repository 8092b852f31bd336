/*
 * Tracks which image URIs are cached, in least recently used order, and deletes the cached file of
 * any entry pushed out past the capacity.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

class CacheIndex
{
    private final Context context;
    private final int capacity;
    /**
     * The true flag orders entries by access, so both put and get move an entry to the newest end.
     */
    private final LinkedHashMap<URI, Boolean> entries = new LinkedHashMap<URI, Boolean>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<URI, Boolean> eldest)
        {
            // With a capacity of 100, the 101st distinct URI evicts the least recently used one
            // and deletes its file.
            if (size() <= capacity) {
                return false;
            }
            new File(ImageCache.getCacheDirectory(context), ImageCache.toFileName(eldest.getKey())).delete();
            return true;
        }
    };

    CacheIndex(Context context, int capacity)
    {
        this.context = context;
        this.capacity = capacity;
    }

    synchronized void recordAccess(URI uri)
    {
        entries.put(uri, Boolean.TRUE);
    }

    synchronized boolean contains(URI uri)
    {
        // containsKey does not count as an access, so a check does not keep an entry alive.
        return entries.containsKey(uri);
    }

    synchronized void touch(URI uri)
    {
        entries.get(uri);
    }
}
