/*
 * Holds one list of attribute bindings shared by all trackers: register adds a binding and hooks
 * its setter, collectAttributes serialises every binding that applies to a view, and findBinding
 * looks one up by view and name.
 */
package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The property bindings of the view classes, registered once and shared by every tracker. */
public class ViewRegistry
{
    /**
     * Copy-on-write, so a register call during collectAttributes or findBinding neither throws nor
     * changes the list being iterated.
     */
    final List<AttributeBinding<?, ?, ?>> bindings = new CopyOnWriteArrayList<AttributeBinding<?, ?, ?>>();
    private final MethodHook setterHook;

    ViewRegistry(MethodHook setterHook)
    {
        this.setterHook = setterHook;
    }

    /** Keeps the binding and hooks its setter, so that the app's writes reach the tracker of the view. */
    public void register(AttributeBinding<?, ?, ?> binding)
    {
        bindings.add(binding);
        // A binding without a setter is still collected and found, but it gets no hook, so writes
        // to it are not reported.
        if (binding.getSetter() != null)
        {
            HookManager.addListener(binding.getSetter(), setterHook);
        }
    }

    /** One object per binding that applies to the view: its name, then its current value, under the tracker's blank keys. */
    public JSONArray collectAttributes(View view) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (AttributeBinding<?, ?, ?> binding : bindings)
        {
            if (binding.appliesTo(view))
            {
                JSONObject attribute = new JSONObject();
                attribute.put("", binding.getName());
                Object value = binding.read(view);
                // A null read becomes JSONObject.NULL, because JSONObject.put with a null value
                // removes the key instead of storing it.
                attribute.put("", value == null ? JSONObject.NULL : value);
                array.put(attribute);
            }
        }
        return array;
    }

    public AttributeBinding<?, ?, ?> findBinding(View view, String name)
    {
        for (AttributeBinding<?, ?, ?> binding : bindings)
        {
            // The first match in registration order wins, so a later binding with the same name
            // for the same view is never returned; null when none applies.
            if (binding.appliesTo(view) && binding.getName().equals(name))
            {
                return binding;
            }
        }
        return null;
    }
}
