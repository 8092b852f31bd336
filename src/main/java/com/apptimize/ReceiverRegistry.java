/*
 * A BroadcastReceiver on the application context that listens for the app's package name plus
 * ".IMPORT_EVENT". start records the enablement source and registers the receiver. Each broadcast
 * with a non-null "name" extra is tracked, while enablement reports enabled, with its "value"
 * extra. Tracking happens under Apptimize.lock.
 */
package com.apptimize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Imports the events other libraries in the app broadcast, and tracks them while the library is enabled. */
final class ReceiverRegistry extends BroadcastReceiver
{
    private final Context context;
    private final ApptimizeCore core;
    private ConfigCache enablement;

    private ReceiverRegistry(Context context, ApptimizeCore core)
    {
        this.context = context;
        this.core = core;
    }

    static ReceiverRegistry create(Context context, ApptimizeCore core)
    {
        // The application context outlives activities, so the registration is not tied to one
        // screen's lifetime.
        return new ReceiverRegistry(context.getApplicationContext(), core);
    }

    void start(ConfigCache enablement)
    {
        // Assigned before registering, so onReceive cannot see a null enablement once broadcasts
        // can arrive.
        this.enablement = enablement;
        // E.g. for package a.b the action is a.b.IMPORT_EVENT; the receiver is registered as
        // exported.
        context.registerReceiver(this, new IntentFilter(context.getPackageName() + ".IMPORT_EVENT"),
                Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String name = intent.getStringExtra("name");
        // A broadcast without a name, or one arriving while disabled, is ignored.
        if (name != null && enablement.isEnabled())
        {
            synchronized (Apptimize.lock)
            {
                // A missing "value" extra counts as 1.0.
                core.track(name, intent.getDoubleExtra("value", 1.0));
            }
        }
    }
}
