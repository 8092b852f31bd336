/*
 * Tests ConfigCache, the gate built from two flags and opened by a remote allow list, plus
 * ConfigLoader's stored configurations. Each test uses the real application context and clears
 * ShadowLog so lastMessage reads the entry the gate has just written.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest
{
    private Context app;
    private AppContext context;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        context = new AppContext(app);
        ShadowLog.clear();
    }

    /**
     * Throws IndexOutOfBoundsException when nothing was logged, so a gate that stays silent fails
     * the assertion loudly.
     */
    private static String lastMessage()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void thePlainGateIsOpenAndLogsWithoutPrefix()
    {
        // Both flags false: the gate starts open, and log writes the message unchanged and returns
        // true.
        ConfigCache gate = new ConfigCache(app, context, false, false);
        assertTrue(gate.isEnabled());
        assertTrue(gate.log(ApptimizeOptions.LogLevel.ERROR, "tag", "message"));
        assertEquals("message", lastMessage());
    }

    @Test
    public void theAllowListOpensTheVerboseGateAndItsDeviceIdPrefix() throws Exception
    {
        // Second flag true: the gate starts closed, and log returns false while it is closed.
        ConfigCache gate = new ConfigCache(app, context, false, true);
        assertFalse(gate.isEnabled());
        assertFalse(gate.log(ApptimizeOptions.LogLevel.ERROR, "tag", "message"));

        // A list naming another device keeps it closed; once this device is listed, log prefixes
        // every message with the device id.
        gate.applyRemoteLists(new JSONObject().put("", new JSONArray().put("another device")));
        assertFalse(gate.isEnabled());
        gate.applyRemoteLists(new JSONObject().put("", new JSONArray().put(DeviceId.getId())));
        assertTrue(gate.isEnabled());
        assertTrue(gate.log(ApptimizeOptions.LogLevel.ERROR, "tag", "message"));
        assertEquals(DeviceId.getId() + "message", lastMessage());

        // the blank keys store the allow list as the block list too: the next start is enabled and blocked
        ConfigCache next = new ConfigCache(app, context, false, true);
        assertTrue(next.isEnabled());
        assertFalse(next.isAllowed());
    }

    @Test
    public void theCacheFileCannotBeWrittenOrReadWithTheBlankCharset() throws Exception
    {
        ConfigCache gate = new ConfigCache(app, context, false, true);
        // With nothing written, read gives null, and write returns false rather than throwing.
        assertNull(gate.readCacheFile());
        assertFalse(gate.writeCacheFile("data"));
        // The cache file is named by the device id inside the app's cache directory; writing it by
        // hand shows reading still yields null, while delete removes it.
        File file = new File(app.getCacheDir(), DeviceId.getId());
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write("data".getBytes(StandardCharsets.UTF_8));
        }
        assertNull(gate.readCacheFile());
        gate.deleteCacheFile();
        assertFalse(file.exists());
    }

    @Test
    public void storedConfigurationsAreReadOnceOrKept() throws Exception
    {
        // Each file is written where ConfigLoader.getFile points and holds its own name as data.
        for (String name : new String[] {"once", "kept"})
        {
            try (FileOutputStream out = new FileOutputStream(ConfigLoader.getFile(app, name)))
            {
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // loadOnce hands the data back once and null the next time, while loadAndWait returns the
        // same data on every call.
        assertEquals("once", ConfigLoader.loadOnce(app, context, "once").getData());
        assertNull(ConfigLoader.loadOnce(app, context, "once"));
        assertEquals("kept", ConfigLoader.loadAndWait(app, context, "kept").getData());
        assertEquals("kept", ConfigLoader.loadAndWait(app, context, "kept").getData());
    }
}
