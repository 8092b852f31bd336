/*
 * A JSONObject holding a view's horizontal and vertical scroll offsets read once at construction,
 * plus references to the view and its ViewTracker.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the scroll offsets of a view.
 */
class ScrollOffsetJson extends JSONObject {
    final ViewTracker owner;
    final View view;

    ScrollOffsetJson(ViewTracker owner, View view) throws JSONException {
        this.owner = owner;
        this.view = view;
        put("", view.getScrollX());
        put("", view.getScrollY());
    }
}
