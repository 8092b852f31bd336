/*
 * Static-only helper that turns a name into a JSON string literal for log text.
 */
package com.apptimize;

import org.json.JSONObject;

/** Formats a variable name for a log message: quoted, with its special characters escaped. */
final class NameFormatter
{
    private NameFormatter()
    {
    }

    static String format(String name)
    {
        // Wraps the name in double quotes and escapes quotes, backslashes and control characters,
        // e.g. a"b becomes "a\"b".
        return JSONObject.quote(name);
    }
}
