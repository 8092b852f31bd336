package com.apptimize;

public interface Provider {
    Result get();
}
