/*
 * Uploads are triggered through a DelayedTask whose runnable is this object: uploadNow fires it at
 * once, scheduleUpload within the delay, and shutdown cancels it. When it fires, run moves itself
 * onto the background thread and asks the attached ExperimentManager to send its pending data.
 * upload builds the request body from the manager's data and tries each URL in turn. attach must
 * be called before a run has any effect.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Uploads the manager's pending data: at once, or coalesced within a delay after a change. */
class Syncer implements Runnable
{
    /**
     * Thirty seconds, the bound scheduleUpload passes to scheduleAtMost.
     */
    static final long UPLOAD_DELAY_MILLIS = 30000L;

    final String appKey;
    final String deviceId;
    final ConnectionSource apiClient;
    final ServiceEndpoints endpoints;
    final Properties properties;
    final AppContext context;
    private final DelayedTask uploadTask;
    /**
     * Guarded by this object's monitor; null until attach, and run does nothing while it is null.
     */
    private ExperimentManager manager;

    Syncer(String appKey, String deviceId, ConnectionSource apiClient, ServiceEndpoints endpoints, Properties properties, AppContext context)
    {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.apiClient = apiClient;
        this.endpoints = endpoints;
        this.properties = properties;
        this.context = context;
        // When the task fires it calls this object's run method.
        this.uploadTask = context.getTimerProvider().createDelayedTask(this);
    }

    synchronized void attach(ExperimentManager manager)
    {
        this.manager = manager;
    }

    void uploadNow()
    {
        uploadTask.scheduleNow();
    }

    void scheduleUpload()
    {
        uploadTask.scheduleAtMost(UPLOAD_DELAY_MILLIS);
    }

    void shutdown()
    {
        uploadTask.cancel();
    }

    @Override
    public void run()
    {
        // A run on any other thread re-posts this runnable to the background thread, so
        // sendPendingData always runs there.
        if (!context.getBackgroundThread().isCurrentThread())
        {
            context.getBackgroundThread().post(this);
            return;
        }
        ExperimentManager target;
        // Only the read is locked; sendPendingData runs outside the monitor, so attach is not
        // blocked during an upload.
        synchronized (this)
        {
            target = manager;
        }
        if (target != null)
        {
            target.sendPendingData();
        }
    }

    /** Posts the pending data to the first of the URLs that answers. */
    HttpURLConnection upload(List<String> urls, Assignment metadata, Snapshot snapshot, Map<String, Object> attributes,
                             Map<String, Object> userAttributes, long lastVersion, List<JSONObject> events, StateSnapshot state)
    {
        String body;
        try
        {
            // The body is a positional array of nine entries, so their order is the format; a null
            // state sends an empty id array.
            body = new JSONArray()
                    .put(appKey)
                    .put(deviceId)
                    .put(metadata.toJson())
                    .put(snapshot.serialize())
                    .put(JsonUtils.toJsonObject(attributes))
                    .put(JsonUtils.toJsonObject(userAttributes))
                    .put(lastVersion)
                    .put(JsonUtils.toJsonArray(events))
                    .put(state == null ? new JSONArray() : JsonUtils.toJsonArray(state.getIds()))
                    .toString();
        }
        catch (JSONException e)
        {
            // A JSON failure is tracked and returns null, the same result as every URL failing, so
            // callers cannot tell the two apart.
            context.getEventTracker().trackError(EventType.JSON_ERROR, e);
            return null;
        }
        // URLs are tried in list order and the first non-null connection is returned; an empty
        // list returns null without any request.
        for (String url : urls)
        {
            HttpURLConnection connection = apiClient.requestConnection(url, body);
            if (connection != null)
            {
                return connection;
            }
        }
        return null;
    }
}
