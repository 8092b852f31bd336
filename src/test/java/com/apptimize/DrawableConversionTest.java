/*
 * Covers how StateListDrawable objects are converted to and from JSON, and the DrawableUriCache
 * the converter uses for each state's drawable. It also covers EntityJsonConverter wrapping a
 * plain converter. Tests build drawables in memory, run them through the converter and check
 * either the JSON shape or the exception that stops conversion.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawableConversionTest {

    /**
     * The cache gets a BatchQueue over the Robolectric application, with null for its other
     * collaborators; the tests use only the cache's URI, drawable and resource lookups.
     */
    private final DrawableUriCache cache = new DrawableUriCache(new BatchQueue(RuntimeEnvironment.getApplication(), null, ThreadPools.common, null, null));
    private final StateListDrawableConverter converter = new StateListDrawableConverter(cache);

    /**
     * Builds a StateListDrawable with one opaque green ColorDrawable per state set and wraps it in
     * a DrawableState with a null first argument and an empty list. With no sets, the drawable has
     * zero states.
     */
    private static DrawableState state(int[]... sets) {
        StateListDrawable drawable = new StateListDrawable();
        for (int[] set : sets) {
            drawable.addState(set, new ColorDrawable(0xff00ff00));
        }
        return new DrawableState(null, drawable, new ArrayList<int[]>());
    }

    @Test
    public void emptyStateListGoesOutAndBackIn() throws Exception {
        // An empty state list serialises to a single key holding an empty array, and reading that
        // back gives zero states.
        JSONObject json = converter.toJson(state());
        assertEquals("{\"\":[]}", json.toString());
        assertEquals(0, converter.fromJson(json).getStateCount());
    }

    @Test
    public void theBlankUriSchemeStopsEveryDrawable() {
        ColorDrawable drawable = new ColorDrawable(0);
        try {
            // getUri throws the checked URISyntaxException, while storeDrawable wraps it in a
            // RuntimeException. A state list with one pressed state then fails in converter.toJson
            // with RuntimeWrapper, although the empty list above converts.
            cache.getUri(drawable);
            fail();
        } catch (URISyntaxException expected) {
        }
        try {
            cache.storeDrawable(drawable);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof URISyntaxException);
        }
        // Looking up a URI the cache never stored returns null instead of throwing.
        assertNull(cache.getDrawable(URI.create("x:0")));
        assertSame(RuntimeEnvironment.getApplication().getResources(), cache.getResources());
        try {
            converter.toJson(state(new int[] {android.R.attr.state_pressed}));
            fail();
        } catch (RuntimeWrapper expected) {
        }
    }

    @Test
    public void stateEntriesUnderTheBlankKeyAreRefused() {
        try {
            // An entry holding an array of state ids is rejected by fromJson with JSONException.
            converter.fromJson(new JSONObject("{\"\":[{\"\":[1,2]}]}"));
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof JSONException);
        }
    }

    @Test
    public void entityConverterWritesAndReadsTheThemePart() throws Exception {
        // A local Theme whose applyJson and writeJson read and write a "color" key. optString with
        // a null default leaves color null when the key is absent.
        final class Styled implements Theme {
            String color;
            public void applyJson(JSONObject json) { color = json.optString("color", null); }
            public void writeJson(JSONObject json) { json.put("color", color); }
        }
        // The plain converter ignores the entity entirely: it writes an empty object and reads
        // back a fresh Styled. The colour surviving the round trip therefore shows that the
        // wrapper itself writes and reapplies the Theme data.
        Converter<JSONObject, Styled> plain = new Converter<JSONObject, Styled>() {
            public JSONObject toJson(Styled entity) { return new JSONObject(); }
            public Styled fromJson(JSONObject value) { return new Styled(); }
            public Class<JSONObject> getJsonClass() { return JSONObject.class; }
            public Class<Styled> getEntityClass() { return Styled.class; }
        };
        @SuppressWarnings("unchecked")
        Converter<JSONObject, Styled> wrapped = EntityJsonConverter.wrap(plain);
        Styled styled = new Styled();
        styled.color = "red";
        assertEquals("red", wrapped.fromJson(wrapped.toJson(styled)).color);
    }
}
