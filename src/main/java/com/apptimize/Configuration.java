/*
 * Downloads the experiment configuration and passes it to ExperimentManager. create wires in the
 * optional event sink and any pending settings before the object exists. reload posts a fetch to
 * the background thread, and the InstallCallback answers through onSuccess or one of the empty
 * outcome methods. refreshPending is written from the background thread and read elsewhere, so
 * both of its accessors are synchronized.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The experiment configuration's download: a reload fetches it from the service's address and hands it to the
 * manager; it owns the refresh-pending flag, which clears when the fetch ends, however it ends.
 */
public class Configuration implements InstallCallback.Callback<JSONObject>
{
    private final InstallCallback apiClient;
    private final ExperimentManager experimentManager;
    private final ConfigCache enablement;
    private final ServiceEndpoints endpoints;
    private final AppContext sdkHost;
    private boolean refreshPending;

    private Configuration(InstallCallback apiClient, ExperimentManager experimentManager, ConfigCache enablement,
            ServiceEndpoints endpoints, AppContext sdkHost)
    {
        this.apiClient = apiClient;
        this.experimentManager = experimentManager;
        this.enablement = enablement;
        this.endpoints = endpoints;
        this.sdkHost = sdkHost;
    }

    static Configuration create(InstallCallback apiClient, ExperimentManager experimentManager, Properties properties,
            ExportSink eventSink, ConfigCache enablement, JSONObject pendingSettings, ServiceEndpoints endpoints,
            AppContext sdkHost, boolean isDebug)
    {
        if (eventSink != null)
        {
            experimentManager.addEventSink(eventSink);
        }
        if (pendingSettings != null)
        {
            // Pending settings apply their remote lists now, before any fetched configuration
            // arrives.
            enablement.applyRemoteLists(pendingSettings);
        }
        return new Configuration(apiClient, experimentManager, enablement, endpoints, sdkHost);
    }

    synchronized boolean isRefreshPending()
    {
        return refreshPending;
    }

    synchronized void setRefreshPending(boolean refreshPending)
    {
        this.refreshPending = refreshPending;
    }

    /** Fetches the configuration on the background thread; a failed or unchanged answer leaves the state as it is. */
    void reload()
    {
        sdkHost.getBackgroundThread().post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Assignment current = experimentManager.getConfig();
                    // When there is no current configuration, a null description is sent.
                    apiClient.fetchConfig(endpoints.baseUrl, current == null ? null : current.getDescription(),
                            Configuration.this);
                }
                finally
                {
                    // This sits in finally, so the flag clears even when the fetch call throws.
                    setRefreshPending(false);
                }
            }
        });
    }

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection connection)
    {
        ExperimentConfig config;
        try
        {
            // Remote lists are applied before parsing, so they stay applied even when
            // ExperimentConfig.fromJson then fails.
            enablement.applyRemoteLists(result);
            config = ExperimentConfig.fromJson(result, sdkHost);
        }
        catch (Exception e)
        {
            // Any failure, not only a JSON one, is reported as a JSON error, and the response is
            // dropped without touching the manager.
            sdkHost.getEventTracker().trackError(EventType.JSON_ERROR, e);
            return;
        }
        // The response URL's checksum, in lowercase hex without leading zeros, goes to the manager
        // together with the ETag header, which is null when the header is absent.
        String urlHash = Long.toHexString(CryptoUtil.checksumValue(connection.getURL().toString()));
        experimentManager.recordEventWithValue(config, urlHash, connection.getHeaderField("ETag"));
    }

    /**
     * Not-modified, cancelled and failed answers leave everything unchanged.
     */
    @Override
    public void onNotModified()
    {
    }

    @Override
    public void onCancelled()
    {
    }

    @Override
    public void onFailure()
    {
    }
}
