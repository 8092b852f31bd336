package com.apptimize;

public class ApptimizeOptions
{
    public enum LogLevel
    {
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        public String getTag()
        {
            return name();
        }
    }
}
