/*
 * A HashMap preset with one "name" entry holding the given name; more properties can be added
 * afterwards.
 */
package com.apptimize;

import java.util.HashMap;

class NameProperties extends HashMap<String, Object>
{
    NameProperties(EventTracker tracker, String name)
    {
        put("name", name);
    }
}
