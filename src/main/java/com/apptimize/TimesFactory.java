/*
 * Static entry point returning a fresh TimesBuilder on every call.
 */
package com.apptimize;

class TimesFactory
{
    static TimesBuilder builder()
    {
        return new TimesBuilder();
    }
}
