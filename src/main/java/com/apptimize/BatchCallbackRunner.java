/*
 * Runs the callbacks that the image cache hands back for one batch number, in list order, on
 * whichever thread calls run.
 */
package com.apptimize;

import java.util.List;

class BatchCallbackRunner implements Runnable {
    final int batchNumber;
    final ImageCache cache;
    
    BatchCallbackRunner(ImageCache cache, int batchNumber) {
        this.cache = cache;
        this.batchNumber = batchNumber;
    }
    
    @Override
    public void run() {

        final List<Runnable> tasks = cache.takeBatchCallbacks(batchNumber);
        
        // A null list means nothing is queued for this batch.
        if(tasks != null) {
            // Now run each task
            for(Runnable task : tasks) {
                task.run();
            }
        }
    }
    
}
