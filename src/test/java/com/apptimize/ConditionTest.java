/*
 * Tests audience conditions: JSON parsing, operator names, three-valued evaluation where null
 * means undefined, compound operators and comparisons against user attributes. query builds an
 * AudienceQuery with only the attribute map filled and every other input empty, and build reaches
 * the non-public constructor by reflection so a test can set each condition's type, source,
 * operator and value directly.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConditionTest {

    /**
     * Shared by every test and built with a null application, so nothing here reads Android state.
     */
    private static final AppContext CONTEXT = new AppContext(null);

    private static AudienceQuery query(Map<String, Object> attributes) {
        return new AudienceQuery(new Attributes(attributes), new HashMap<String, Object>(), new HashMap<String, Object>(),
                new HashMap<String, Boolean>(), Collections.<Map<String, Object>>emptyList(),
                new HashMap<String, java.util.Set<String>>(), EvaluationMode.DEFAULT, 0);
    }

    /**
     * Reflection on the five-argument constructor; any change to its parameters fails every test
     * that calls build.
     */
    static Condition build(Condition.ValueType type, ValueSource source, Operator op, Object value) throws Exception {
        Constructor<Condition> ctor = Condition.class.getDeclaredConstructor(Condition.ValueType.class, ValueSource.class,
                Operator.class, Object.class, AppContext.class);
        ctor.setAccessible(true);
        return ctor.newInstance(type, source, op, value, CONTEXT);
    }

    @Test
    public void undefinedConditionParsesEvaluatesToNullAndSerialises() {
        // An empty object parses to an undefined condition: evaluation gives null, and
        // filterMatching drops it because null is not a match.
        Condition condition = Condition.parse(new JSONObject(), CONTEXT);
        assertNull(condition.evaluate(query(new HashMap<String, Object>())));
        assertEquals("{\"\":\"UNKNOWN\"}", condition.toJson().toString());
        assertTrue(Condition.filterMatching(Arrays.asList(condition), query(new HashMap<String, Object>())).isEmpty());
    }

    @Test
    public void theBlankKeyIsReadAsEverySourceAndConflicts() {
        // fail() throws AssertionError, an Error, so the catch below cannot swallow it and only a
        // thrown Exception passes.
        try {
            Condition.parse(new JSONObject("{\"\":\"AND\"}"), CONTEXT);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof JSONException);
        }
    }

    @Test
    public void operatorsRoundTripThroughTheirNames() {
        // Every operator survives name then parse; an empty name maps to UNKNOWN, valueTypeOf
        // files IS_DEFINED under condition lists and gives UNKNOWN no type.
        for (Operator op : Operator.values()) {
            assertEquals(op, Condition.parseOperator(Condition.operatorName(op)));
        }
        assertEquals(Operator.UNKNOWN, Operator.fromString(""));
        assertEquals(Condition.ValueType.CONDITION_LIST, Condition.valueTypeOf(Operator.IS_DEFINED));
        assertEquals(Condition.ValueType.UNDEFINED, Condition.valueTypeOf(Operator.UNKNOWN));
    }

    @Test
    public void compoundRulesOverUndefinedChildren() throws Exception {
        Condition undefined = Condition.parse(new JSONObject(), CONTEXT);
        List<Condition> one = Collections.singletonList(undefined);
        AudienceQuery q = query(new HashMap<String, Object>());
        Condition.ValueType list = Condition.ValueType.CONDITION_LIST;
        // Over one undefined child, AND, OR and NOT stay null, while IS_DEFINED and IS_UNDEFINED
        // turn that null into false and true.
        assertNull(build(list, null, Operator.AND, one).evaluate(q));
        assertNull(build(list, null, Operator.OR, one).evaluate(q));
        assertNull(build(list, null, Operator.NOT, one).evaluate(q));
        assertFalse(build(list, null, Operator.IS_DEFINED, one).evaluate(q));
        assertTrue(build(list, null, Operator.IS_UNDEFINED, one).evaluate(q));
        // IS_DEFINED over two children gives null, so it takes exactly one; AND over no children
        // gives null, not a vacuous true.
        assertNull(build(list, null, Operator.IS_DEFINED, Arrays.asList(undefined, undefined)).evaluate(q));
        assertNull(build(list, null, Operator.AND, Collections.emptyList()).evaluate(q));
        Condition isDefined = build(list, null, Operator.IS_DEFINED, one);
        // NOT of a false IS_DEFINED is true; AND over null and false is false because one false
        // decides it, while OR over the same pair stays null since no child is true.
        assertTrue(build(list, null, Operator.NOT, Collections.singletonList(isDefined)).evaluate(q));
        assertFalse(build(list, null, Operator.AND, Arrays.asList(undefined, isDefined)).evaluate(q));
        assertNull(build(list, null, Operator.OR, Arrays.asList(undefined, isDefined)).evaluate(q));
    }

    @Test
    public void valuesAndLeavesAgainstAttributes() throws Exception {
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("city", "Paris");
        attrs.put("age", 42);
        AudienceQuery q = query(attrs);
        Condition.ValueType scalar = Condition.ValueType.SCALAR;
        // Paris equals paris, so string equality here ignores case.
        assertTrue(build(scalar, new AttributeSource("city"), Operator.EQUALS, "paris").evaluate(q));
        // Ordered operators compare numbers: Paris against a gives null, 42 greater than the
        // string 41.5 is true with the string parsed, and 42 at most 41 is false.
        assertNull(build(scalar, new AttributeSource("city"), Operator.GREATER_THAN, "a").evaluate(q));
        assertTrue(build(scalar, new AttributeSource("age"), Operator.GREATER_THAN, "41.5").evaluate(q));
        assertFalse(build(scalar, new AttributeSource("age"), Operator.LESS_THAN_OR_EQUAL, 41).evaluate(q));
        // A missing attribute makes the comparison null rather than false.
        assertNull(build(scalar, new AttributeSource("missing"), Operator.EQUALS, "x").evaluate(q));
        // True because Paris is in neither list entry.
        assertTrue(build(Condition.ValueType.LIST, new AttributeSource("city"), Operator.NOT_IN_LIST,
                Arrays.<Object>asList("Rome", "Oslo")).evaluate(q));
        Condition.ValueType attribute = Condition.ValueType.ATTRIBUTE;
        // ATTRIBUTE conditions test the named key itself: city is present, a missing key counts as
        // null, OR is a valid operator name, and a null name gives false rather than null.
        assertTrue(build(attribute, null, Operator.HAS_ATTRIBUTE, "city").evaluate(q));
        assertTrue(build(attribute, null, Operator.IS_NULL, "missing").evaluate(q));
        assertTrue(build(attribute, null, Operator.IS_VALID_OPERATOR, "OR").evaluate(q));
        assertFalse(build(attribute, null, Operator.HAS_ATTRIBUTE, null).evaluate(q));
        // a value condition with no value source serialises with no current value
        assertEquals(1, Condition.toJsonArrayFor(Arrays.asList(build(scalar, null, Operator.EQUALS, "x")), q).length());
    }
}
