/*
 * Keeps the app's attributes in an AttributeStore and mirrors it into the database under one
 * string key. The constructor loads the stored JSON once; after that, every saved change rewrites
 * the whole store as JSON through save. Reads go straight to the in-memory store and never touch
 * the database.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigStore
{
    private static final String KEY = "attributes";

    private final DatabaseProvider storageProvider;
    private AttributeStore attributes = new AttributeStore();

    public ConfigStore(DatabaseProvider storageProvider, AppContext context)
    {
        this.storageProvider = storageProvider;
        String stored = storageProvider.readString(KEY);
        if (stored != null)
        {
            try
            {
                // Stored JSON that cannot be parsed is reported as a JSON error, and the store
                // starts empty instead of failing construction.
                attributes = AttributeStore.fromJson(new JSONObject(stored));
            }
            catch (JSONException e)
            {
                context.getEventTracker().trackError(EventType.JSON_ERROR, e);
            }
        }
    }

    /** @return true when any attribute was added, changed or removed; the attributes are then stored */
    public boolean putAll(AttributeKeys kind, Map<String, Object> values)
    {
        boolean updated = attributes.putAll(kind, values);
        if (updated)
        {
            save();
        }
        return updated;
    }

    public void removeAll(AttributeKeys kind)
    {
        // Unlike putAll, this always saves, even when nothing of that kind was present.
        attributes.removeQualified(kind);
        save();
    }

    public Map<String, Object> get(AttributeKeys kind)
    {
        // Keys come back without their kind's qualifier, unlike getAll.
        return attributes.getUnqualifiedMap(kind);
    }

    /** Every attribute, under its qualified key. */
    public Map<String, Object> getAll()
    {
        return attributes.getAttributes();
    }

    public Map<String, Object> getUserAttributes()
    {
        return attributes.getUnqualifiedMap(AttributeKeys.DEFAULT);
    }

    public Map<String, Object> getPersistentAttributes()
    {
        return attributes.getUnqualifiedMap(AttributeKeys.PERSISTENT);
    }

    private void save()
    {
        storageProvider.writeString(KEY, attributes.toJson().toString());
    }

    public Map<String, Object> get(AttributeFilter filter)
    {
        return attributes.filter(filter);
    }
}
