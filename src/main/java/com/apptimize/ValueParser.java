/*
 * Parses text into a value of type T, throwing JSONException when it cannot.
 */
package com.apptimize;

import org.json.JSONException;

public interface ValueParser<T>
{
    T parse(String text) throws JSONException;
}
