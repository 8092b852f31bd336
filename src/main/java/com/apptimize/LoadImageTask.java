/*
 * Delivers one image of a batch from the cache when run.
 */
package com.apptimize;

import java.net.URI;

class LoadImageTask implements Runnable
{
    final ImageCache cache;
    final URI uri;
    final int batchNumber;

    LoadImageTask(ImageCache cache, URI uri, int batchNumber)
    {
        this.cache = cache;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run()
    {
        try {
            cache.deliverImage(uri, batchNumber);
        }
        finally {
            // finishLoad runs in finally so the batch is marked finished even when delivery
            // throws; the exception still propagates.
            cache.finishLoad(batchNumber);
        }
    }
}
