/*
 * Finds the view's binding for a key in the registry. An override stored for that binding wins;
 * otherwise the binding reads the value from the view. An unknown key or a read that throws
 * JSONException gives null, so callers cannot tell a missing key from a null value.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/** Resolves a property of a view for matching: the override when one is set, else the value the view holds. */
class ViewContext implements ValueResolver
{
    private final ViewRegistry registry;
    private final View view;
    private final Map<AttributeBinding<?, ?, ?>, Object> overrides;

    ViewContext(ViewRegistry registry, View view, Map<AttributeBinding<?, ?, ?>, Object> overrides)
    {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object resolve(String key)
    {
        AttributeBinding<?, ?, ?> binding = registry.findBinding(view, key);
        if (binding == null)
        {
            return null;
        }
        // containsKey, not a null check, so an override set to null is returned as null instead of
        // falling through to the view.
        if (overrides.containsKey(binding))
        {
            return overrides.get(binding);
        }
        try
        {
            return binding.read(view);
        }
        catch (JSONException e)
        {
            return null;
        }
    }
}
