/*
 * Immutable record of a named value with an optional description, a timestamp, an ExecutionContext
 * and a set of numeric ids. It round-trips through JSON: fromJson reads each field and delegates
 * the nested context to ExecutionContext.fromJson and the ids to parseIds, and toJson writes the
 * same shape back. The with-methods return new instances instead of changing this one.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Assignment {

    private static final String TAG = Assignment.class.getSimpleName();

    private final String name;

    /**
     * May be null: fromJson leaves it unset when the key is absent or JSON null, and toJson writes
     * null back as JSONObject.NULL.
     */
    private final String value;

    private final String description;

    private final long timestamp;

    private final ExecutionContext config;
    /**
     * The constructor stores the set as passed, while withIds copies its argument into a new
     * HashSet; getIds hands out this same set.
     */
    private final Set<Long> ids;

    /**
     * Key names for fromJson, toJson and parseIds, plus one log prefix at index 14, decoded once
     * when the class loads.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    public Assignment(String name, String value, String description, long timestamp, ExecutionContext config, Set<Long> ids) {
        this.name = name;
        this.value = value;
        this.description = description;
        this.timestamp = timestamp;
        this.config = config;
        this.ids = ids;
    }

    /**
     * A missing name, value, timestamp or context key makes its getter throw JSONException out of
     * this method; only the description and the ids tolerate absence.
     */
    public static Assignment fromJson(JSONObject json, AppContext sdk) {
        String description;
        // The description is read only when its key is present and not JSON null, and it is also
        // cleared when Action.enabled is set.
        if (json.has(strings[12]) && !json.isNull(strings[9])) {
            description = json.getString(strings[8]);
            if (Action.enabled) {
                description = null;
            }
        } else {
            description = null;
        }
        return new Assignment(
            json.getString(strings[6]),
            json.getString(strings[11]),
            description,
            json.getLong(strings[7]),
            ExecutionContext.fromJson(json.getJSONObject(strings[10]), sdk),
            parseIds(json)
        );
    }

    /**
     * The new instance shares every other field with this one, including the ids set object.
     */
    public Assignment withTimestamp(long newTimestamp) {
        return new Assignment(name, value, description, newTimestamp, config, ids);
    }

    public Assignment withIds(Set<Long> newIds) {
        return new Assignment(name, value, description, timestamp, config, new HashSet<>(newIds));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(strings[4], name);
        json.put(strings[3], value);
        // Null is written as JSONObject.NULL so that the key still appears, because a plain null
        // value would leave it out of the output.
        json.put(strings[0], description == null ? JSONObject.NULL : description);
        json.put(strings[2], timestamp);
        json.put(strings[5], config.toJson());
        // The array is built from the set, so the id order follows HashSet iteration, not the
        // order the ids were read in.
        json.put(strings[1], new JSONArray(ids));
        return json;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ExecutionContext getConfig() {
        return config;
    }

    public Set<Long> getIds() {
        return ids;
    }

    /**
     * Parses the Assignment's ids set from JSON.  If the ids can't be read, an empty set is returned.
     */

    private static Set<Long> parseIds(JSONObject json) {
        boolean b = Action.enabled;
        try {
            Set<Long> ids = new HashSet<Long>();
            // A missing key or a non-array value throws JSONException here, and so does a
            // non-numeric element in getLong below.
            JSONArray idJsonArr = json.getJSONArray(strings[13]);

            for (int i=0; i < idJsonArr.length(); i++) {
                ids.add(idJsonArr.getLong(i));
                if (b) {
                    break;
                }
            }
            return ids;
        } catch (JSONException e) {
            ApptimizeLog.warning(TAG, strings[14] + e.toString());
            return new HashSet<Long>();
        }
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        // This is the same position-modulo-5 XOR pass used in the other classes, but with this
        // class's own five keys.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
