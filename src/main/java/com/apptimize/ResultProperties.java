/*
 * A result map that puts a status and a message under the keys status and message.
 */
package com.apptimize;

import java.util.HashMap;

class ResultProperties extends HashMap<String, Object>
{
    ResultProperties(EventTracker tracker, String status, String message)
    {
        put("status", status);
        put("message", message);
    }
}
