/*
 * Gives each Drawable a numbered URI and keeps drawable-to-URI and URI-to-drawable maps, both held
 * by the shared BatchQueue. Every map access here locks on that BatchQueue, so any other code that
 * locks on it sees the two maps in step. storeDrawable relies on getUri to assign the URI before
 * filing the drawable under it.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableUriCache
implements DrawableStore
{

    DrawableUriCache(BatchQueue batchqueue)
    {
        this.batchQueue = batchqueue;
    }

    // Each drawable gets a stable URI numbered in the order it was first seen.
    @Override
    public URI getUri(Drawable drawable)
    throws URISyntaxException
    {
        synchronized(this.batchQueue)
        {
            // A drawable already present gets back its earlier URI, and no new number is used.
            if(this.batchQueue.drawableToUri.containsKey(drawable))
                return this.batchQueue.drawableToUri.get(drawable);
            // The new number is the map size before insertion: with three drawables already
            // mapped, the next one gets 3.
            int i = this.batchQueue.drawableToUri.size();
            // Built from messages[1] as the scheme and the number as the scheme-specific part,
            // with no fragment; a malformed result throws URISyntaxException to the caller.
            URI uri = new URI(messages[1], Integer.toString(i), null);
            this.batchQueue.drawableToUri.put(drawable, uri);
            return uri;
        }
    }

    @Override
    public void storeDrawable(Drawable drawable)
    {
        synchronized(this.batchQueue)
        {
            try
            {
                // getUri takes the same monitor again, which Java allows, and records the
                // drawable-to-URI entry before this put.
                this.batchQueue.uriToDrawable.put(getUri(drawable), drawable);
            }
            catch(URISyntaxException e)
            {
                // The checked failure is logged, then rethrown unchecked so storeDrawable can keep
                // a signature with no throws clause.
                ApptimizeLog.error(BatchQueue.TAG, messages[0]);
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Drawable getDrawable(URI uri)
    {
        Drawable drawable;
        // The lock is held only for the lookup.
        synchronized(this.batchQueue)
        {
            drawable = this.batchQueue.uriToDrawable.get(uri);
        }
        return drawable;
    }

    @Override
    public Resources getResources()
    {
        // Passed through to the BatchQueue without taking the lock.
        return this.batchQueue.getResources();
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 46;
                break;

            case 1:
                key = 68;
                break;

            case 2:
                key = 42;
                break;

            case 3:
                key = 35;
                break;

            default:
                key = 50;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    final BatchQueue batchQueue;
    private static final String messages[] = 
    {
        decode(""), decode("")
    }
;

}
