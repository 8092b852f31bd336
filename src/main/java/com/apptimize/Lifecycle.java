/*
 * Interface with open and close methods and a write method that takes a JSONObject message.
 */
package com.apptimize;

import org.json.JSONObject;

public interface Lifecycle {
    public void open();
    public void close();
    public void write(JSONObject message);
}
