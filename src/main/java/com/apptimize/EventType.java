package com.apptimize;

/**
 * Kinds of tracked events and errors; getName gives the constant's name, such as "JSON_ERROR".
 */
public enum EventType
{
    JSON_ERROR,
    PARSE_ERROR,
    SEQUENCE_MISMATCH,
    CUSTOM,
    RESULT,
    CHECKSUM_MISMATCH,
    CONFIG_CACHE_LOADED,
    DEVICE_STATUS,
    DEBUG_CERTIFICATE,
    SERIAL_READ_FAILED,
    EMPTY_REQUEST_BODY,
    VALUE_MISMATCH,
    VARIABLE_NOT_FOUND,
    SDK_STARTED;

    public String getName()
    {
        return name();
    }
}
