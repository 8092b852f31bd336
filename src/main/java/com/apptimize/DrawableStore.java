/*
 * Storage of drawables addressed by URI, used by DrawableCodecs to encode a drawable as its URI
 * and resolve it back; it also supplies Resources.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

public interface DrawableStore
{
    URI getUri(Drawable drawable) throws URISyntaxException;

    void storeDrawable(Drawable drawable);

    Drawable getDrawable(URI uri);

    Resources getResources();
}
