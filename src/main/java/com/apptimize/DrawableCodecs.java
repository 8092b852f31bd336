/*
 * Converts drawables to and from JSON by reference to a DrawableStore: encoding stores the
 * drawable and records its URI string, and decoding looks that URI up again in the store. Every
 * failure surfaces as a ConversionException.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class DrawableCodecs
{
    public static final ValueType<JSONObject> ELEMENT_TYPE = new ValueType<JSONObject>(JSONObject.class);
    static final String KEY = "";

    private final DrawableStore store;

    private DrawableCodecs(DrawableStore store)
    {
        this.store = store;
    }

    public static DrawableCodecs create(DrawableStore store)
    {
        return new DrawableCodecs(store);
    }

    public JSONObject encode(DrawableUtils description) throws ConversionException
    {
        URI uri;
        try {
            // The URI is resolved before storing, so a bad URI leaves the store untouched.
            uri = store.getUri(description.drawable);
        } catch (URISyntaxException e) {
            throw new ConversionException(e.getMessage());
        }
        store.storeDrawable(description.drawable);
        JSONObject json = new JSONObject();
        json.put(KEY, uri.toString());
        return json;
    }

    public DrawableUtils decode(JSONObject json) throws ConversionException
    {
        Drawable drawable;
        try {
            drawable = store.getDrawable(new URI(json.getString(KEY)));
        } catch (URISyntaxException e) {
            throw new ConversionException(e.getMessage());
        }
        // A URI the store no longer knows yields null, which is reported with the whole JSON as
        // the message.
        if (drawable == null) {
            throw new ConversionException(json.toString());
        }
        return DrawableUtils.describe(drawable);
    }
}
