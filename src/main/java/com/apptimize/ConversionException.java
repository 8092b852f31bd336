/*
 * A JSONException subtype, so code that catches JSONException also catches conversion failures.
 */
package com.apptimize;

import org.json.JSONException;

public class ConversionException extends JSONException
{
    public ConversionException(String message)
    {
        super(message);
    }
}
