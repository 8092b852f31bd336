/*
 * Builds the map of overrides for one tracked view from the tracker's last result, then applies
 * each one through a PropertyUpdateTask, all on the thread that runs this task.
 */
package com.apptimize;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/** Takes the overrides from the tracker's matched items, the best match of each property first, and writes them. */
class AttachListenerTask implements Runnable
{
    final ViewTracker tracker;
    final View view;

    AttachListenerTask(ViewTracker tracker, View view)
    {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public void run()
    {
        Map<AttributeBinding<?, ?, ?>, Object> overrides = new HashMap<AttributeBinding<?, ?, ?>, Object>();
        for (PrimaryItem item : tracker.lastResult.getPrimaryItems())
        {
            AttributeBinding<?, ?, ?> binding = tracker.propertyRegistry.findBinding(view, item.getName());
            // Items whose name has no binding on this view are skipped. Once a binding is taken,
            // later items for it are ignored, so the earlier item in the list wins.
            if (binding != null && !overrides.containsKey(binding))
            {
                overrides.put(binding, item.getValue());
            }
        }
        tracker.overrides = overrides;
        for (AttributeBinding<?, ?, ?> binding : overrides.keySet())
        {
            new PropertyUpdateTask(tracker, binding, view).run();
        }
    }
}
