/*
 * Runs once: it reads the named file from ConfigLoader's location, whole, as UTF-8 text, and
 * stores it with the file's modification time into the shared reference.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/** Reads a stored configuration file into a snapshot; unless it is kept, the file is consumed. */
class ConfigFetchTask2 implements Runnable
{
    final Context context;
    final String name;
    final AtomicReference<ConfigSnapshot> result;
    final boolean keep;

    ConfigFetchTask2(Context context, String name, AtomicReference<ConfigSnapshot> result, boolean keep)
    {
        this.context = context;
        this.name = name;
        this.result = result;
        this.keep = keep;
    }

    @Override
    public void run()
    {
        File file = ConfigLoader.getFile(context, name);
        // With no file, nothing is read or deleted, and the reference keeps its earlier value.
        if (!file.isFile())
        {
            return;
        }
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                result.set(new ConfigSnapshot(new String(CryptoUtil.readAll(in), StandardCharsets.UTF_8), new Date(file.lastModified())));
            }
            finally
            {
                // Closed in finally, so a failed read still releases the stream.
                in.close();
            }
        }
        catch (IOException e)
        {
            // A read failure is only logged; the reference is left unchanged, and the file is
            // still deleted below unless it is kept.
            ApptimizeLog.debugWithThrowable(ConfigLoader.TAG, "", e);
        }
        if (!keep)
        {
            file.delete();
        }
    }
}
