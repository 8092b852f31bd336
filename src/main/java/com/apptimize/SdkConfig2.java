/*
 * Holds a URL; the second constructor copies it from another instance.
 */
package com.apptimize;

public class SdkConfig2
{
    public String url;

    public SdkConfig2()
    {
    }

    public SdkConfig2(SdkConfig2 defaults)
    {
        this.url = defaults.url;
    }
}
