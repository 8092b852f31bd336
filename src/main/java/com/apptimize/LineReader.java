package com.apptimize;

import java.io.DataInputStream;
import java.io.InputStream;

class LineReader extends DataInputStream
{
    LineReader(InputStream in)
    {
        super(in);
    }
}
