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

    private VariantEntry(long id, List<Action> actions)
    {
        this.id = id;
        this.actions = Collections.unmodifiableList(actions);
    }

    public static VariantEntry parse(JSONObject json, AppContext context)
    {
        List<Action> actions = new ArrayList<Action>();
        JSONArray array = json.optJSONArray(KEY);
        if (array != null) {
            for (int index = 0; index < array.length(); ++index) {
                actions.add(Action.parse(array.getJSONObject(index), context));
            }
        }
        return new VariantEntry(json.getLong(KEY), actions);
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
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

    @Override
    public boolean accept(ConfigSource visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren()
    {
        return Collections.emptyList();
    }
}
