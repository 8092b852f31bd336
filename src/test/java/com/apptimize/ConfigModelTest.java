/*
 * Exercises how the configuration model is read from and written to JSON:
 * ExecutionContext.fromJson, ExperimentAssignment round trips and id checks, and Assignment's
 * toJson, fromJson and withIds. Each test builds objects from small JSON literals with one shared
 * AppContext. It then checks either the exact exception class that parsing throws or the values
 * that come back out.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigModelTest {

    /**
     * One AppContext wrapping a null Android context, passed to every parse call in this class.
     */
    private static final AppContext CONTEXT = new AppContext(null);

    /**
     * Returns the class of whatever fromJson throws, so a test can compare exception types with
     * assertEquals. If parsing succeeds, the AssertionError is thrown outside the try and is never
     * caught, so input that parses unexpectedly fails the test.
     */
    private static Class<?> failure(String json) {
        try {
            ExecutionContext.fromJson(new JSONObject(json), CONTEXT);
        } catch (Exception e) {
            return e.getClass();
        }
        throw new AssertionError();
    }

    @Test
    public void configFromJsonChecksTheVersionAndFailsOnBlankKeys() {
        // The same key gives ConditionException with the value 3, but JSONException with 4 or an
        // empty object, so the outcome depends on the number and not only on whether the key is
        // present.
        assertEquals(ConditionException.class, failure("{\"\":3}"));
        assertEquals(JSONException.class, failure("{}"));
        assertEquals(JSONException.class, failure("{\"\":4}"));
    }

    @Test
    public void experimentAssignmentRoundTripsUnderTheBlankKey() {
        ExperimentAssignment assignment = ExperimentAssignment.create(VariantEntry.parse(new JSONObject("{\"\":7}"), CONTEXT));
        // applyAudience runs before toJson, and the serialised form is one object nested under the
        // key. Reading it back gives an audience whose JSON matches the original and an experiment
        // whose id is 1, although the parsed entry held 7.
        assignment.applyAudience();
        JSONObject json = assignment.toJson();
        assertEquals("{\"\":{\"\":1}}", json.toString());
        ExperimentAssignment back = ExperimentAssignment.fromJson(json, CONTEXT);
        assertEquals(back.audience.toJson().toString(), assignment.audience.toJson().toString());
        assertEquals(1, back.experiment.getId());
    }

    @Test
    public void forExperimentComparesIdsByValue() {
        ExperimentAssignment base = ExperimentAssignment.create(VariantEntry.parse(new JSONObject("{\"\":1000}"), CONTEXT));
        VariantEntry same = VariantEntry.parse(new JSONObject("{\"\":1000}"), CONTEXT);
        // A fresh entry with the same id, 1000, is accepted, and that entry itself becomes the
        // experiment. A different id, 1001, makes forExperiment throw IllegalStateException.
        assertSame(same, ExperimentAssignment.forExperiment(same, base).experiment);
        try {
            ExperimentAssignment.forExperiment(VariantEntry.parse(new JSONObject("{\"\":1001}"), CONTEXT), base);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void assignmentSerialisesAndCopiesIds() {
        // A minimal anonymous context with a fixed id, priority 0 and an empty JSON body, which is
        // all Assignment needs in order to serialise.
        ExecutionContext config = new ExecutionContext() {
            public JSONObject toJson() { return new JSONObject(); }
            public int getPriority() { return 0; }
            public String getId() { return "k"; }
        };
        Set<Long> ids = new HashSet<Long>(Arrays.asList(3L, 4L));
        Assignment assignment = new Assignment("user", "state", null, 5L, config, ids);
        JSONObject json = assignment.toJson();
        // The ids come back from the JSON array as plain objects, and they are compared as sets
        // because the source HashSet gives no order.
        assertEquals(new HashSet<Object>(Arrays.<Object>asList(3L, 4L)),
                new HashSet<Object>(JsonUtils.toList(json.getJSONArray(""))));
        try {
            // Reading back what toJson wrote fails with JSONException, so the test checks the
            // exception type rather than a round trip.
            Assignment.fromJson(json, CONTEXT);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof JSONException);
        }
        // withIds must copy the set: adding 9 to the original afterwards leaves the copy at {3,
        // 4}. The config object and the timestamp 5 carry over unchanged.
        Assignment copy = assignment.withIds(ids);
        ids.add(9L);
        assertNotSame(ids, copy.getIds());
        assertEquals(new HashSet<Long>(Arrays.asList(3L, 4L)), copy.getIds());
        assertSame(config, copy.getConfig());
        assertEquals(5L, copy.getTimestamp());
    }
}
