/*
 * Base of the configuration items: each carries a payload object, subclasses describe themselves,
 * and listFromJson builds primary or secondary items from a JSON array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Item
{
    private final Object payload;

    protected Item(Object payload)
    {
        this.payload = payload;
    }

    public Object getPayload()
    {
        return payload;
    }

    public abstract String describe();

    /** An object with a "type" is a secondary item, one without a primary item with its "name" and "value". */
    static List<Item> listFromJson(JSONArray array)
    {
        List<Item> list = new ArrayList<Item>();
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject json = array.getJSONObject(i);
            // A missing payload or JSON null reads as null; objects and arrays become maps and
            // lists.
            Object payload = JsonUtils.toJavaValue(json.opt("payload"));
            if (json.has("type"))
            {
                list.add(new SecondaryItem(json.getString("type"), payload));
            }
            else
            {
                // An untyped object without "name" makes getString throw JSONException, which ends
                // the whole parse; a missing "value" reads as null.
                list.add(new PrimaryItem(json.getString("name"), JsonUtils.toJavaValue(json.opt("value")), payload));
            }
        }
        return list;
    }
}
