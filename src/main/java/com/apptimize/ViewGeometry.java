/*
 * Static helpers that turn view state into reportable values: the parent's window offset as a
 * Point, and the content description as a string or the JSON null marker.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

import org.json.JSONObject;

final class ViewGeometry
{
    /** Where the view's parent sits in the window, so that the view's own left and top become window positions. */
    static Point getParentLocation(View view)
    {
        // Stays (0, 0) when the parent is not a View, as for a detached view whose parent is null,
        // so callers can always add it.
        Point offset = new Point();
        ViewParent parent = view.getParent();
        if (parent instanceof View)
        {
            int[] location = new int[2];
            ((View) parent).getLocationInWindow(location);
            offset.set(location[0], location[1]);
        }
        return offset;
    }

    static Object getContentDescription(View view)
    {
        CharSequence description = view.getContentDescription();
        // JSONObject.NULL keeps the key present once the value is put into a JSON object.
        return description == null ? JSONObject.NULL : description.toString();
    }
}
