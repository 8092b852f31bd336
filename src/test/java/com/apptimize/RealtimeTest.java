/*
 * Tests SdkCore's realtime WebSocket connection against RealtimeServerStub. core() builds a full
 * ExperimentManager over two storage databases, gives RealtimeConnection the stub's URL and a
 * factory that makes the client, and records every notifyChanged call in handled, while handshakes
 * records the time of each handshake attempt. The first test uses UpgradingClient for a real open
 * connection and checks text frames, a pong, reconnecting at least 3 seconds after a drop, and
 * close codes 1001 and 1000. The second uses WebSocketClient's own handshake, which never reaches
 * the stub, to check the waiting state and the immediate retry on foreground. Everything
 * asynchronous is checked by polling await.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AppContext appContext = new AppContext(app);
    /**
     * Both databases are opened per test instance and closed in stop.
     */
    private final DatabaseProvider primary;
    private final DatabaseProvider secondary;
    private final List<Long> handshakes = new CopyOnWriteArrayList<>();
    private final List<String> handled = new CopyOnWriteArrayList<>();
    private final RealtimeServerStub stub;
    /**
     * core() keeps the manager here so that stop can shut it down.
     */
    private ExperimentManager manager;

    public RealtimeTest() throws Exception {
        stub = new RealtimeServerStub();
        primary = StorageFactory.open(app, StorageNames.PRIMARY, ThreadPools.common);
        secondary = StorageFactory.open(app, StorageNames.SECONDARY, ThreadPools.common);
    }

    @After
    public void stop() throws Exception {
        stub.close();
        if (manager != null) {
            manager.shutdown();
        }
        primary.close();
        secondary.close();
    }

    // The first commit's own handshake cannot run: it builds its Origin URI from a blank scheme (see the last test).
    // This client sends a plain upgrade request, then hands the stream to the real frame loop, as doHandshake does.
    private class UpgradingClient extends WebSocketClient {
        UpgradingClient(URI uri, ResultHandler handler, List<Pair<String, String>> headers) {
            super(uri, handler, headers);
        }

        @Override
        protected void doHandshake() {
            // The time is recorded before connecting, so reconnect delays are measured from
            // attempt to attempt.
            handshakes.add(System.currentTimeMillis());
            try {
                Socket s = new Socket(InetAddress.getLoopbackAddress(), URI.create(stub.getUrl()).getPort());
                // A bare request line with an empty header block; the assertion below requires the
                // stub to answer 101.
                s.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                DataInputStream in = new DataInputStream(s.getInputStream());
                assertEquals(101, StatusLine.parse(readLine(in)).code);
                // Response headers are read and thrown away up to the blank line that ends them.
                while (!readLine(in).isEmpty()) {
                }
                // The socket is set while the inherited lock is held, so code that reads socket
                // under that lock sees it.
                synchronized (lock) {
                    socket = s;
                }
                // onOpen is reported before FrameEncoder starts reading frames from the same
                // stream.
                getCallback().onOpen();
                new FrameEncoder(this).start(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private String readLine(DataInputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            // Reads one byte at a time up to the line feed and leaves out carriage returns.
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }
    }

    private SdkCore core(RequestFactory factory) {
        ConfigStore attributes = new ConfigStore(primary, appContext);
        UploadClient upload = new UploadClient(primary, appContext);
        EventManager events = new EventManager(primary, attributes, upload, new ObserverRegistry(), appContext,
                EventQueue.create(primary, appContext, ThreadPools.eventQueuePool), new Executor(ThreadPools.eventManagerPool));
        // Both ServiceEndpoints and the Syncer below are given a fixed localhost base.
        ServiceEndpoints endpoints = new ServiceEndpoints(appContext, "http://localhost");
        manager = new ExperimentManager(new StateHolder(primary, appContext, false), events, upload, new SnapshotManager(primary, appContext),
                attributes, new ExperimentTracker(primary, appContext), new SessionTracker(primary, appContext, null, null, ThreadPools.common),
                new Snapshotter(primary, appContext), null, null, Attributes.create(app, appContext), "app", "device",
                Collections.emptyMap(), Collections.emptyMap(), primary, secondary, new DirectExecutor(),
                new Syncer("app", "device", (url, body) -> null, endpoints, new Properties(), appContext), app, appContext, endpoints, false, false);
        // The factory passed in decides which client class RealtimeConnection builds for each
        // handshake.
        SdkCore core = new SdkCore("app", "device", "name", new RealtimeConnection(stub.getUrl(), factory, appContext), manager, null, appContext, false);
        core.setCommandHandler(new CommandHandler() {
            public void notifyChanged() { handled.add("changed"); }
            public void handleCommand(JSONObject m) { }
            public void handleRequest(JSONObject m) { }
            public void handleUpdate(JSONObject m) { }
            public void handleDirective(JSONObject m) { }
            public void handleInstruction(JSONObject m) { }
            public void applyMessage(JSONObject m) { }
        });
        // connect alone does not open a socket: the first test finds handshakes still empty after
        // it.
        core.connect();
        return core;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds, then checks once more so the assertion
        // fails if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Compresses the UTF-8 bytes of the text; closing the stream writes the gzip trailer before
     * the bytes are taken.
     */
    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private void assertClientFrame(int opcode, byte[] payload) throws InterruptedException {
        // Waits up to 10 seconds for the next frame from the client, which must be masked as RFC
        // 6455 requires of client frames.
        RealtimeServerStub.Frame frame = stub.nextFrame(10_000);
        assertEquals(opcode, frame.opcode);
        assertTrue(frame.masked);
        assertArrayEquals(payload, frame.payload);
    }

    @Test
    public void connectsOnForegroundExchangesFramesReconnectsThreeSecondsAfterADropAndCloses() throws Exception {
        List<ActivityListener> foreground = new CopyOnWriteArrayList<>();
        SdkCore core = core(UpgradingClient::new);
        assertTrue(handshakes.isEmpty());
        core.attach(new Listenable() {
            public void addListener(ActivityListener listener) { foreground.add(listener); }
            public boolean isForeground() { return true; }
        });
        // The foreground event is what opens the connection.
        foreground.get(0).onActivityEvent(null);
        await(() -> core.isOpen());

        // Each text message that gets through ends in a notifyChanged call, counted in handled.
        stub.pushText("{}");
        await(() -> handled.size() == 1);
        // The 70,000-character value makes the frame larger than 65,535 bytes, so it needs the
        // 64-bit extended length.
        String large = new JSONObject().put("x", "y".repeat(70_000)).toString();
        stub.pushText(large);
        await(() -> handled.size() == 2);

        byte[] ping = new byte[300];
        // The payload needs the 16-bit extended length, and its one nonzero last byte shows that
        // the pong echoes the whole payload.
        ping[299] = 7;
        stub.ping(ping);
        assertClientFrame(FrameEncoder.PONG, ping);

        // gzip with the blank charset name fails both ways: nothing is sent, the binary message is dropped
        core.send(new JSONObject());
        stub.pushBinary(gzip("{}"));
        stub.pushText("{}");
        await(() -> handled.size() == 3);

        // The drop time is taken first, so the second handshake must start at least 3000 ms later.
        long dropped = System.currentTimeMillis();
        stub.drop();
        await(() -> handshakes.size() == 2 && core.isOpen());
        assertTrue(handshakes.get(1) - dropped >= 3000);

        // The client answers the server's close with the same code, 1001, in two big-endian bytes,
        // and then connects a third time.
        stub.sendClose(1001);
        assertClientFrame(FrameEncoder.CLOSE, new byte[] {0x03, (byte) 0xE9});
        await(() -> handshakes.size() == 3 && core.isOpen());

        core.shutdown();
        // Shutdown sends close code 1000; afterwards the state is STOPPED, no further frame comes
        // within 300 ms, and no more messages are handled.
        assertClientFrame(FrameEncoder.CLOSE, new byte[] {0x03, (byte) 0xE8});
        await(() -> core.transport.state == ConnectionState.STOPPED);
        assertNull(stub.nextFrame(300));
        assertEquals(3, handled.size());
    }

    @Test
    public void theFirstCommitsHandshakeFailsOnItsBlankStringsWaitsToRetryAndTriesAgainAfterBackgroundAndForeground() throws Exception {
        // The anonymous client records the attempt time and then runs the inherited handshake
        // unchanged.
        SdkCore core = core((uri, handler, headers) -> new WebSocketClient(uri, handler, headers) {
            @Override
            protected void doHandshake() {
                handshakes.add(System.currentTimeMillis());
                super.doHandshake();
            }
        });
        core.setInBackground(false);
        // The failed handshake leaves the transport WAITING, and the stub has accepted no
        // connection.
        await(() -> core.transport.state == ConnectionState.WAITING);
        assertEquals(0, stub.connections.get());

        // no socket was open when the background closed the channel; the foreground tries at once, not on a retry
        core.setInBackground(true);
        core.setInBackground(false);
        await(() -> handshakes.size() == 2);
        // A gap under 3000 ms shows that the second attempt came from the foreground and not from
        // the retry delay.
        assertTrue(handshakes.get(1) - handshakes.get(0) < 3000);
        core.shutdown();
    }
}
