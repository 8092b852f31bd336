/*
 * Serialises a ViewGroup's clip rectangle into a JSON array for reporting; each call builds a
 * fresh array, so a caller may keep or change it.
 */
package com.apptimize;

import android.graphics.Rect;
import android.view.ViewGroup;

import org.json.JSONArray;

final class ViewTreeHelper
{
    /** The group's clip bounds (left, top, right, bottom), empty when it clips nothing. */
    static JSONArray getClipBounds(ViewGroup group)
    {
        JSONArray bounds = new JSONArray();
        Rect clip = group.getClipBounds();
        if (clip != null)
        {
            bounds.put(clip.left).put(clip.top).put(clip.right).put(clip.bottom);
        }
        return bounds;
    }
}
