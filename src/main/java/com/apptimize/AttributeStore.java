/*
 * Holds an immutable snapshot map of attributes whose keys are stored qualified, that is, with a
 * prefix from AttributeKeys in front of the caller's key. Each mutating method copies the current
 * map, edits the copy and swaps in a new unmodifiable map under the object's lock, so any map
 * already handed out never changes. getUnqualifiedMap strips prefixes back off by asking
 * AttributeKeys for each key, and filter selects entries with a caller-supplied AttributeFilter.
 * fromJson, fromPrefixedJson and toJson convert between the store and JSONObject.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AttributeStore {

    private Map<String, Object> attributes;

    /**
     * Builds the stored key by plain concatenation, so a prefix "p." and key "age" give "p.age".
     */
    private static String prefixedKey(AttributeKeys attributeKeys, String unqualifiedKey) {
        return attributeKeys.getPrefix() + unqualifiedKey;
    }

    AttributeStore() {
        // Starts from the shared immutable empty map, which is never written because putAll and
        // removeQualified copy it before changing anything.
        this.attributes = Collections.emptyMap();
    }

    private AttributeStore(Map<String, Object> attributes) {
        // Copies the incoming map before wrapping it, so later changes to the caller's map do not
        // reach the store.
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(attributes));
    }

    static AttributeStore fromJson(JSONObject json) {
        // Keys are taken as already qualified; no prefix is added here, unlike fromPrefixedJson.
        return new AttributeStore(JsonUtils.toMap(json));
    }

    static AttributeStore fromPrefixedJson(JSONObject json) {
        final Map<String, Object> jsonMap = JsonUtils.toMap(json);
        final Map<String, Object> attrMap = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : jsonMap.entrySet()) {
            // Every key gets the DEFAULT prefix, so a JSON key "x" is stored as DEFAULT's prefix
            // followed by "x".
            attrMap.put(AttributeStore.prefixedKey(AttributeKeys.DEFAULT, entry.getKey()), entry.getValue());
        }
        return new AttributeStore(attrMap);
    }

    synchronized JSONObject toJson() {
        return new JSONObject(attributes);
    }

    /**
     * Attempts to put all entries in {@code updateAttributes} into the attributes represented by this {@link
     * AttributeStore}. Any attribute with a null value will be removed from the store.
     *
     * @param attrType the type to assign to any set attributes
     * @param updateAttributes the list of attributes to set
     * @return true if any attributes were added, modified, or removed
     */
    synchronized boolean putAll(AttributeKeys attrType, Map<String, Object> updateAttributes) {
        // Changes go into a copy so the published map stays untouched until the single swap below.
        Map<String, Object> newAttributes = new HashMap<String, Object>(attributes);

        boolean updated = false;

        for (Map.Entry<String, Object> entry : updateAttributes.entrySet()) {
            String newKey = AttributeStore.prefixedKey(attrType, entry.getKey());
            final Object setValue = entry.getValue();
            if (setValue == null) {
                // remove returns null for an absent key, so removing something that was never set
                // does not count as an update.
                updated |= newAttributes.remove(newKey) != null;
            } else {
                // put returns null for a new key, which never equals a non-null value, so adding a
                // key always counts as an update; setting "a" to 5 when it already holds 5 does
                // not.
                Object oldValue = newAttributes.put(newKey, setValue);
                if (setValue instanceof Number && oldValue instanceof Number) {
                    // Number t1 = Integer; Number t2 = Long; t1.equals(t2) == false
                    updated |= !DeepEquality.numbersEqual((Number)setValue, (Number)oldValue);
                } else {
                    updated |= !setValue.equals(oldValue);
                }
            }
        }

        // Publishing a fresh unmodifiable map means earlier results of getAttributes keep their
        // old contents.
        attributes = Collections.unmodifiableMap(newAttributes);

        return updated;
    }

    synchronized void removeQualified(AttributeKeys attrType) {
        Map<String, Object> newAttributes = new HashMap<String, Object>(attributes);

        // Iterates the old map while removing from the copy, which avoids modifying the collection
        // being iterated.
        for (String key : attributes.keySet()) {
            // A non-null unqualified key means the stored key belongs to attrType, so only that
            // type's entries are dropped.
            if (attrType.getUnqualifiedKey(key) != null) {
                newAttributes.remove(key);
            }
        }

        attributes = Collections.unmodifiableMap(newAttributes);
    }

    public Map<String, Object> getUnqualifiedMap(AttributeKeys attrTypes) {
        final Map<String, Object> notQualifiedMap = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            // Keys that do not belong to attrTypes give null and are skipped; the others are
            // stored under their stripped key.
            final String unqualifiedKey = attrTypes.getUnqualifiedKey(entry.getKey());
            if (unqualifiedKey != null) {
                notQualifiedMap.put(unqualifiedKey, entry.getValue());
            }
        }
        return Collections.unmodifiableMap(notQualifiedMap);
    }

    public static AttributeFilter createFilter() {
        return new DefaultFilter();
    }

    public Map<String, Object> filter(AttributeFilter fltr) {
        final Map<String, Object> filtered = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            // The filter sees whole entries with qualified keys, and accepted entries keep those
            // keys in the result.
            if (fltr.accepts(entry)) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(filtered);
    }

    /**
     * Returns the current unmodifiable snapshot itself, with no copy; later updates replace the
     * field rather than changing this map.
     */
    synchronized Map<String, Object> getAttributes() {
        return attributes;
    }
}
