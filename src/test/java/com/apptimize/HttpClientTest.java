/*
 * Tests the install client's request paths against a loopback HTTP server that counts every hit
 * and answers each one with status 500 and no body. Each test builds its clients through client(),
 * which points an SdkConfig2 at that server and sets only the network-disabled flag of
 * NetworkStatus. A shared callback records each outcome as a string, and the request counter shows
 * whether any call got as far as the server. The second test also checks the preference store for
 * any stored Boolean TRUE after the pairing check refuses.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * JUnit builds a new instance for each test, so the counter, the outcome list and the server
     * start fresh in every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final AppContext appContext = new AppContext(app);
    private final AtomicInteger requests = new AtomicInteger();
    private final List<String> outcomes = new CopyOnWriteArrayList<>();
    /**
     * Each callback method only appends its own label, so the order of the outcomes list is the
     * order in which the client reported them.
     */
    private final InstallCallback.Callback<JSONObject> recorder = new InstallCallback.Callback<JSONObject>() {
        public void onCancelled() { outcomes.add("cancelled"); }
        public void onNotModified() { outcomes.add("not modified"); }
        public void onSuccess(JSONObject result, HttpURLConnection connection) { outcomes.add("success"); }
        public void onFailure() { outcomes.add("failure"); }
    };
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default; the real port
        // is read back below to build url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends headers with no body; any request that does arrive is counted
            // before the response is sent.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Every call makes a separate client with its own SecureRandom and NetworkStatus, so an
     * offline client and an online one can run in the same test.
     */
    private InstallCallback client(boolean networkDisabled) {
        SdkConfig2 config = new SdkConfig2();
        config.url = url;
        return new InstallCallback(config, new SecureRandom(), new AppInfo("device", "1"), "key", appContext,
                new NetworkStatus(app, networkDisabled, appContext));
    }

    @Test
    public void requestsAreCancelledOfflineAndFailBeforeConnectingWithTheBlankMethod() {
        // With the network disabled the request is reported as cancelled.
        client(true).fetchConfig(url, null, recorder);
        InstallCallback online = client(false);
        online.fetchConfig(url, "token", recorder);
        online.fetchEvents(url, "{}", recorder);
        // requestConnection hands back null instead of a connection.
        assertNull(online.requestConnection(url, "{}"));
        // One cancel from the offline client, then two failures from the online one; the zero
        // request count shows both failures came before any connection was made.
        assertEquals(List.of("cancelled", "failure", "failure"), outcomes);
        assertEquals(0, requests.get());
    }

    @Test
    public void thePairingCheckRefusesAndStoresNothing() {
        // A fresh install state is refused.
        assertFalse(DeviceInfo.verifyAppKey(app, "app-0123456789ab", DeviceInfo.createInstallState(app), client(false), appContext));
        DeviceSettings pairing = new DeviceSettings();
        // The settings value carries the same twelve characters that follow the prefix of the app
        // key, and the check still refuses.
        DeviceSettings.setValue(pairing, "0123456789ab-pairing");
        assertFalse(DeviceInfo.verifyAppKey(app, "app-0123456789ab", pairing, client(false), appContext));
        assertEquals(0, requests.get());
        // Neither refusal leaves a true flag among the stored preferences.
        assertFalse(PreferenceStore.getInstance().getPreferences(app).getAll().containsValue(Boolean.TRUE));
    }
}
