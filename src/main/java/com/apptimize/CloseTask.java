/*
 * Runnable that, when run, asks the image cache it was given to ensure its cache directory exists.
 */
package com.apptimize;

class CloseTask implements Runnable
{
    final ImageCache imageCache;
    
    CloseTask(final ImageCache imageCache) {
        this.imageCache = imageCache;
    }
    
    @Override
    public void run() {
        this.imageCache.ensureCacheDirectory();
    }
}
