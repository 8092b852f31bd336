/*
 * Reapplies one stored override to a view. When the tracker holds an override for the binding, it
 * reads the view's current value and writes the override only if they differ. While it works it
 * raises the tracker's updating flag and then restores the earlier value. A JSONException from
 * reading or writing is logged as a warning under the binding's name.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/** Writes the tracker's override of one property to the view, without the write counting as the app's. */
class PropertyUpdateTask implements Runnable
{
    final ViewTracker tracker;
    final AttributeBinding<?, ?, ?> binding;
    final View view;

    PropertyUpdateTask(ViewTracker tracker, AttributeBinding<?, ?, ?> binding, View view)
    {
        this.tracker = tracker;
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run()
    {
        // containsKey rather than a null check, so an override whose stored value is null is still
        // applied.
        if (!tracker.overrides.containsKey(binding))
        {
            return;
        }
        // Saved rather than reset to false afterwards, so a run inside another update leaves the
        // outer flag set on exit.
        boolean previouslyUpdating = tracker.updating;
        tracker.updating = true;
        try
        {
            Object value = tracker.overrides.get(binding);
            // Skipping equal values avoids a redundant write to the view.
            if (!JsonUtils.valuesEqual(binding.read(view), value))
            {
                binding.write(view, value);
            }
        }
        catch (JSONException e)
        {
            ApptimizeLog.warningWithThrowable(ViewTracker.className, binding.getName(), e);
        }
        finally
        {
            // Restored in finally, so the flag is reset even if read or write throws something
            // other than JSONException.
            tracker.updating = previouslyUpdating;
        }
    }
}
