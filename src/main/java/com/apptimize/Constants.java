/*
 * Immutable record base built from an Observer builder: the constructor copies the builder's
 * sequence, type, clock readings, settings and fields, and toJson writes them as one JSON object.
 * The static readers pull the sequence, timestamp and settings back out of such an object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Constants
{
    private static final String SEQUENCE = "seq";

    private static final String TYPE = "type";

    private static final String TIMESTAMP = "ts";

    private static final String WALL_TIME = "wall";

    private static final String ELAPSED = "elapsed";

    private static final String OFFSET = "offset";

    private static final String SETTINGS = "settings";

    /**
     * The only field that is public and not final, so it can change after construction.
     */
    public long sequence;

    private final int type;

    private final long timestamp;

    private final long wallTime;

    private final long elapsedRealtime;

    private final long clockOffset;

    private final Map<String, Object> settings;

    private final Map<String, Object> fields;

    protected Constants(Observer<?, ?> builder)
    {
        sequence = Observer.getSequence(builder);
        type = builder.type;
        timestamp = Observer.getTimestamp(builder);
        wallTime = builder.getWallTime();
        elapsedRealtime = builder.getElapsedRealtime();
        clockOffset = Observer.getClockOffset(builder);
        Map<String, Object> config = Observer.getConfig(builder);
        // Settings are copied and wrapped read-only, so later builder changes don't reach the
        // record; a null config gives an empty map.
        settings = Collections.unmodifiableMap(config == null ? new HashMap<String, Object>() : new HashMap<>(config));
        // This is a copy, so later changes to the builder's fields don't show up in the record.
        fields = new HashMap<>(builder.fields);
    }

    public int getType()
    {
        return type;
    }

    public String getName()
    {
        return "";
    }

    public Map<String, Object> settings()
    {
        return settings;
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        // Fields go in first, so a field named like one of the fixed keys, for example "seq", is
        // overwritten by the record's own value below.
        for (Map.Entry<String, Object> entry : fields.entrySet())
        {
            json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        json.put(SEQUENCE, sequence);
        json.put(TYPE, type);
        json.put(TIMESTAMP, timestamp);
        json.put(WALL_TIME, wallTime);
        json.put(ELAPSED, elapsedRealtime);
        json.put(OFFSET, clockOffset);
        // Settings are nested as one object; readSettings turns that object back into a map.
        json.put(SETTINGS, new JSONObject(settings));
        return json;
    }

    public static long readSequence(JSONObject json) throws JSONException
    {
        return json.getLong(SEQUENCE);
    }

    public static long readTimestamp(JSONObject json) throws JSONException
    {
        return json.getLong(TIMESTAMP);
    }

    public static Map<String, Object> readSettings(JSONObject json) throws JSONException
    {
        return JsonUtils.toMap(json.getJSONObject(SETTINGS));
    }
}
