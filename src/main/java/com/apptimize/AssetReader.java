package com.apptimize;

import java.util.Base64;

public final class AssetReader
{
    public static String encode(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }
}
