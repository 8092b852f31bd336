/*
 * Answers whether the device has a connected active network; the disabled flag forces that answer
 * to false whatever the real connectivity.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus
{
    private final Context context;
    private final boolean networkDisabled;

    public NetworkStatus(Context context, boolean networkDisabled, AppContext appContext)
    {
        // Keeps the application context so the status object does not hold on to an activity or
        // service passed in.
        this.context = context.getApplicationContext();
        this.networkDisabled = networkDisabled;
    }

    public boolean isConnected()
    {
        // The flag wins before any system service is touched.
        if (networkDisabled) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isNetworkDisabled()
    {
        return networkDisabled;
    }
}
