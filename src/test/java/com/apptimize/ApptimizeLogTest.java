/*
 * Tests the logging facade's routing: each test sends LogWriter's output to a sink that records
 * level, message and throwable, then compares that record with the system log ShadowLog captured.
 * The debug flag, the level and the sink are static, so tearDown restores them, or the next test
 * would inherit them.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeLogTest {
    /**
     * Index-aligned: the sink appends to both lists on every write.
     */
    private final List<String> written = new ArrayList<>();
    private final List<Throwable> writtenThrowables = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowLog.clear();
        LogWriter.setSink((level, tag, message, throwable) -> {
            written.add(level + "|" + message);
            writtenThrowables.add(throwable);
        });
    }

    @After
    public void tearDown() {
        LogWriter.setSink(null);
        ApptimizeConfig.debugBuild = false;
        ApptimizeLog.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    @Test
    public void releaseBuildLogsOnlySystemVariantsAndFiltersByLevel() {
        ApptimizeLog.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        ApptimizeLog.error("tag", "plain");
        ApptimizeLog.infoSystem("tag", "info");
        ApptimizeLog.warningSystem("tag", "warn");
        ApptimizeLog.errorSystemRemote("tag", "remote");

        // plain variants are dropped; the info line reaches the writer but not the system log
        assertEquals(List.of("INFO|info", "WARNING|warn"), written);
        // Both system-log entries, in call order; the remote error goes there but never reaches
        // the sink.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("warn", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("remote", logs.get(1).msg);
    }

    @Test
    public void debugBuildLogsEveryLevel() {
        // With the debug flag on, plain calls are logged and the ERROR level no longer filters
        // them.
        ApptimizeConfig.debugBuild = true;
        ApptimizeLog.setLogLevel(ApptimizeOptions.LogLevel.ERROR);
        ApptimizeLog.verbose("tag", "v");
        ApptimizeLog.debugRemote("tag", "d");

        // The remote debug call skips the sink yet appears in the system log as DEBUG, second
        // after the verbose line.
        assertEquals(List.of("VERBOSE|v"), written);
        assertEquals(2, ShadowLog.getLogs().size());
        assertEquals("tag", ShadowLog.getLogs().get(1).tag);
        assertEquals(Log.DEBUG, ShadowLog.getLogs().get(1).type);
    }

    @Test
    public void releaseBuildTrimsThrowablesToTheirTopFrame() {
        Exception cause = new IllegalStateException("cause");
        Exception thrown = new RuntimeException("outer", cause);
        ApptimizeLog.errorSystemWithThrowable("tag", "failed", thrown);

        Throwable logged = writtenThrowables.get(0);
        // The sink gets a copy that keeps the message and cause but only the top stack frame, and
        // that same copy is passed to the system log.
        assertNotSame(thrown, logged);
        assertEquals("outer", logged.getMessage());
        assertEquals(1, logged.getStackTrace().length);
        assertEquals(thrown.getStackTrace()[0], logged.getStackTrace()[0]);
        assertEquals("cause", logged.getCause().getMessage());
        assertTrue(ShadowLog.getLogs().get(0).throwable == logged);
    }
}
