package com.apptimize;

public class ApptimizeOptions
{
    private String deviceName;

    public String getDeviceName()
    {
        return deviceName;
    }

    public enum LogLevel
    {
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        public String getTag()
        {
            return name();
        }
    }
}
