/*
 * An immutable variant node of the config tree. parse reads its actions, each through
 * Action.parse, then the id, names, test id and creation time; toJson writes them back. accept
 * passes this node to the visitor, and getChildren is empty, so a walk goes no deeper than a
 * variant.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VariantEntry implements ConfigNode
{
    private static final String KEY = "";

    private final long id;
    private final List<Action> actions;
    private final String name;
    private final String variantName;
    private final Long testId;
    private final Long createdAt;

    private VariantEntry(long id, List<Action> actions, String name, String variantName, Long testId, Long createdAt)
    {
        this.id = id;
        // Wraps the list parse built, which nothing else holds, so getActions can return it
        // directly.
        this.actions = Collections.unmodifiableList(actions);
        this.name = name;
        this.variantName = variantName;
        this.testId = testId;
        this.createdAt = createdAt;
    }

    public static VariantEntry parse(JSONObject json, AppContext context)
    {
        List<Action> actions = new ArrayList<Action>();
        JSONArray array = json.optJSONArray(KEY);
        // A missing or non-array entry gives an empty list, matching toJson, which writes the
        // array only when there are actions.
        if (array != null) {
            for (int index = 0; index < array.length(); ++index) {
                actions.add(Action.parse(array.getJSONObject(index), context));
            }
        }
        // getLong throws JSONException when the id is missing or not a number, so parsing fails,
        // while the optional strings fall back to null.
        return new VariantEntry(json.getLong(KEY), actions, json.optString(KEY, null), json.optString(KEY, null), optLong(json), optLong(json));
    }

    private static Long optLong(JSONObject json)
    {
        // isNull is true for both an absent key and a JSON null, so both give null instead of an
        // exception.
        return json.isNull(KEY) ? null : json.getLong(KEY);
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        // putOpt skips null values, so unknown optional fields are left out instead of written as
        // JSON null.
        json.putOpt(KEY, name);
        json.putOpt(KEY, variantName);
        json.putOpt(KEY, testId);
        json.putOpt(KEY, createdAt);
        if (!actions.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Action action : actions) {
                array.put(action.toJson());
            }
            json.put(KEY, array);
        }
        json.put(KEY, id);
        return json;
    }

    public long getId()
    {
        return id;
    }

    public List<Action> getActions()
    {
        return actions;
    }

    /** The name of the experiment this variant belongs to. */
    public String getName()
    {
        return name;
    }

    public String getVariantName()
    {
        return variantName;
    }

    public Long getTestId()
    {
        return testId;
    }

    /** When the experiment was created, in milliseconds, if known. */
    public Long getCreatedAt()
    {
        return createdAt;
    }

    @Override
    public boolean accept(ConfigSource visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren()
    {
        // Always empty: a variant is a leaf.
        return Collections.emptyList();
    }
}
