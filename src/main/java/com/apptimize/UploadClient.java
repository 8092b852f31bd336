/*
 * The constructor loads the stored JSON array into memory. send appends, drops the oldest entry
 * past the cap, and rewrites the whole array to storage on every call. getEvents returns a copy.
 * Both of those methods are synchronized on this object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the events sent, the last ones up to the pipeline's cap, in storage. */
public class UploadClient
{
    private static final String KEY = "sent_events";
    /**
     * Each send removes at most one entry: with 1000 held, a 1001st send drops index 0 and 1000
     * remain.
     */
    private static final int CAP = 1000;

    private final DatabaseProvider storage;
    private final List<Map<String, Object>> events = new ArrayList<>();

    public UploadClient(DatabaseProvider storageProvider, AppContext context)
    {
        this.storage = storageProvider;
        String stored = storageProvider.readString(KEY);
        // With no stored value the list starts empty.
        if (stored == null)
        {
            return;
        }
        try
        {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++)
            {
                events.add(JsonUtils.toMap(array.getJSONObject(i)));
            }
        }
        catch (JSONException e)
        {
            // A parse failure keeps the entries read before it and drops the rest, and the next
            // send overwrites the stored text with what remains.
            context.getEventTracker().trackError(EventType.JSON_ERROR, e);
        }
    }

    public synchronized List<Map<String, Object>> getEvents()
    {
        // A copy, so callers can iterate while send changes the list.
        return new ArrayList<>(events);
    }

    public synchronized void send(JSONObject event)
    {
        events.add(JsonUtils.toMap(event));
        if (events.size() > CAP)
        {
            events.remove(0);
        }
        // The whole list is serialized and written on every send, not only the new entry.
        storage.writeString(KEY, JsonUtils.toJsonArray(events).toString());
    }
}
