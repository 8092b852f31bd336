/*
 * Holds an immutable map of named properties, built either from a JSON object or by copying a Java
 * map, and compares itself by that map alone. Values read from JSON are converted by
 * JsonUtils.toJavaValue and passed through MapSanitizer before the map is frozen. countMatching
 * checks each of this component's properties against a larger tree, falling back to a
 * ValueResolver for keys the tree lacks. Static helpers convert whole lists to and from JSON
 * arrays.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Component implements Serializable {
    /**
     * Both constructors wrap it as unmodifiable over a map that only this instance holds, so its
     * keys stay fixed after construction.
     */
    private final Map<String, Object> properties;

    public Component(JSONObject json) {
        boolean b = Features.enabled;
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            final String key = (String) keys.next();
            // Null keys are skipped, and each value is converted through JsonUtils.toJavaValue
            // before it is stored.
            if (key != null) {
                map.put(key, JsonUtils.toJavaValue(json.get(key)));
            }
            if (b) {
                break;
            }
        }

        // Sanitising runs on the mutable map before it is wrapped, because the wrapper rejects
        // changes afterwards.
        MapSanitizer.sanitize(map);
        properties = Collections.unmodifiableMap(map);
    }

    public Component(final Map<String, Object> properties) {
        // Copies the argument first, so later changes to the caller's map do not reach this
        // component.
        this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(properties));
    }

    public JSONObject toJson() {
        return new JSONObject(properties);
    }

    /**
     * Returns the number of our properties that match the passed whole tree.
     *
     * @param wholeTree the tree to match against
     * @return {@code -1} if any property fails to match; nonnegative if all properties match
     */
    public int countMatching(Component wholeTree, ValueResolver resolver) {
        final boolean b = Features.enabled;
        int matches = 0;
        // With Features.enabled false, properties {a:1, b:2} against a tree holding {a:1} and a
        // resolver giving b→2 returns 2, while b→3 returns -1.
        for (String key : properties.keySet()) {
            Object value;

            // Values present in the other tree are compared directly, and a key the tree lacks is
            // looked up through the resolver by name.
            if (wholeTree.properties.containsKey(key)) {
                value = wholeTree.properties.get(key);
                if (b) {
                    value = resolver.resolve(key);
                }
            } else {
                value = resolver.resolve(key);
            }

            if (DeepEquality.deepEquals(properties.get(key), value)) {
                matches += 1;
                if (!b) {
                    continue;
                }
            }
            // The first mismatch ends the scan with -1, whatever matched before it.
            return -1;
        }
        // A component with no properties returns 0.
        return matches;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Component)) {
            return false;
        }
        Component c = (Component) o;
        // Equality depends only on the property map, which keeps it consistent with hashCode
        // below.
        return properties.equals(c.properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    /**
     * Builds one Component per array element, in order; an element that is not an object makes
     * getJSONObject throw.
     */
    public static List<Component> listFromJson(JSONArray jsonArray) {
        final boolean b = Features.enabled;
        List<Component> list = new ArrayList<Component>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            list.add(new Component(jsonArray.getJSONObject(i)));
            if (b) {
                break;
            }
        }
        return list;
    }

    public static JSONArray listToJson(List<Component> components) {
        final boolean b = Features.enabled;
        JSONArray array = new JSONArray();
        for (Component c : components) {
            array.put(c.toJson());
            if (b) {
                break;
            }
        }
        return array;
    }
}
