/*
 * Fetches each URI of the set from the network through the image cache, one after another on the
 * running thread, and records an access in the cache index only for fetches that return non-null;
 * failed fetches leave the index untouched.
 */
package com.apptimize;

import java.net.URI;
import java.util.Set;

class PrefetchTask implements Runnable
{
    final ImageCache cache;
    final Set<URI> uris;

    PrefetchTask(ImageCache cache, Set<URI> uris)
    {
        this.cache = cache;
        this.uris = uris;
    }

    @Override
    public void run()
    {
        for (URI uri : uris) {
            if (cache.fetchFromNetwork(uri) != null) {
                cache.cacheIndex.recordAccess(uri);
            }
        }
    }
}
