/*
 * Receives a loaded bitmap with its URI and the batch number of its load.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

interface ImageListener
{
    void onImageLoaded(URI uri, Bitmap bitmap, int batchNumber);
}
