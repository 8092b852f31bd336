package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadClient
{
    private final List<Map<String, Object>> events = new ArrayList<>();

    public UploadClient(DatabaseProvider storageProvider, AppContext context)
    {
    }

    public synchronized List<Map<String, Object>> getEvents()
    {
        return new ArrayList<>(events);
    }

    public synchronized void send(JSONObject event)
    {
        events.add(JsonUtils.toMap(event));
    }
}
