/*
 * A property map that holds the exception's class name under "error".
 */
package com.apptimize;

import java.util.HashMap;

class ErrorProperties extends HashMap<String, Object>
{
    ErrorProperties(EventTracker tracker, Exception e)
    {
        put("error", e.getClass().getName());
    }
}
