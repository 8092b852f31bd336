/*
 * A SessionStore that holds nothing: reads return null, zero or a new empty list on every call,
 * and markSuccessful and end do nothing, so EventManager's constructor finds no last event and
 * keeps its counters at zero.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NullStorage implements SessionStore
{
    public NullStorage(StorageHolder holder)
    {
        this.holder = holder;
    }

    @Override
    public void markSuccessful()
    {

    }

    @Override
    public void end()
    {

    }

    @Override
    public String getString(String stringID)
    {
        return null;
    }

    @Override
    public List<JSONObject> getEvents()
    {
        return new ArrayList<>();
    }

    @Override
    public int getCount()
    {
        return 0;
    }

    @Override
    public JSONObject getLastEvent()
    {
        return null;
    }

    final StorageHolder holder;
}
