package com.apptimize;

public enum EventKey
{
    e,
    j,
    k,
    m,
    n
}
