/*
 * Tests ProcessMessenger as a server and LogTag clients talking over Android Messengers inside one
 * Robolectric process. Clients tell processes apart by the pid ShadowProcess reports when they
 * register, or by a pid written into the message. The first test covers resetting a client when it
 * registers, replaying earlier broadcasts to later clients and delivering to all of them; the
 * second covers granting the leader to one process at a time and sending a pause to every client.
 * Delivery is asynchronous, so each check polls through await.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    // The service name that ProcessMessenger asks for is a blank hidden string: this host maps it to the activity manager.
    private final Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override
        public Object getSystemService(String name) {
            // Whatever name is asked for, this wrapper returns the activity manager.
            return super.getSystemService(Context.ACTIVITY_SERVICE);
        }
    };
    /**
     * Each test instance gets its own server; clients reach it through the messenger taken from
     * it.
     */
    private final ProcessMessenger server = new ProcessMessenger(new Metrics(), context, null);
    private final Messenger messenger = server.getMessenger();

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times at 10 ms, about 3 seconds, then checks once more so a condition
        // that never holds fails the test.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private LogTag client() {
        return new LogTag(context, null, messenger);
    }

    private static Bundle data(String value) {
        Bundle bundle = new Bundle();
        // Each payload holds one string under the key the assertions read back.
        bundle.putString("", value);
        return bundle;
    }

    @Test
    public void registeredClientGetsResetBroadcastsAreReplayedToLaterClientsAndReachEveryClient() throws Exception {
        // two processes, as the activity manager knows them
        shadowOf((ActivityManager) context.getSystemService("")).setProcesses(
                List.of(new RunningAppProcessInfo("", 1001, null), new RunningAppProcessInfo("", 1002, null)));
        LogTag first = client();
        // The stale entry is there before registration; the list being empty afterwards shows that
        // registering clears it.
        first.received.add(data("stale"));
        ShadowProcess.setPid(1001);
        first.register();
        await(() -> first.received.isEmpty());

        // The client that broadcasts also receives its own broadcast.
        first.broadcast(data("one"));
        await(() -> first.received.size() == 1);
        assertEquals("one", first.received.get(0).getString(""));

        LogTag later = client();
        ShadowProcess.setPid(1002);
        // The later client gets the earlier broadcast replayed, and the first client gets no
        // second copy.
        later.register();
        await(() -> later.received.size() == 1);
        assertEquals("one", later.received.get(0).getString(""));
        assertEquals(1, first.received.size());

        // both registered clients get a broadcast
        later.broadcast(data("two"));
        await(() -> first.received.size() == 2 && later.received.size() == 2);
    }

    private void requestAsOtherProcess(LogTag client) throws Exception {
        // arg1 carries a pid one higher than this process, so the server treats the request as
        // another process's; replyTo makes the answer come back to the given client.
        Message other = Message.obtain(null, IncomingHandler.LEADER_REQUEST, android.os.Process.myPid() + 1, 0);
        other.replyTo = client.getMessenger();
        messenger.send(other);
    }

    @Test
    public void leaderIsGrantedToOneProcessUntilReleasedAndPauseReachesEveryClient() throws Exception {
        ShadowProcess.setPid(4321);
        LogTag client = client();
        List<String> status = new ArrayList<>();
        client.statusListener = new StatusListener() {
            @Override
            public void onSet() {
                status.add("set");
            }

            @Override
            public void onCleared() {
                status.add("cleared");
            }
        };
        client.register();
        // The client's own request is granted and arrives as set.
        client.requestLeader();
        await(() -> status.size() == 1);
        // The answer to the other process's request comes to this client: while it holds the
        // leader, it arrives as cleared.
        requestAsOtherProcess(client);
        await(() -> status.size() == 2);
        client.releaseLeader();
        // After releaseLeader the other process's request is granted, and it arrives as set.
        requestAsOtherProcess(client);
        await(() -> status.size() == 3);
        assertEquals(List.of("set", "cleared", "set"), status);

        assertFalse(client.disabled);
        // A static guard is put in place so that the pause has something to disable; it is reset
        // to null at the end so that no other test sees it.
        Apptimize.callGuard = new ConfigCache(context, new AppContext(context), false, false);
        // A pause disables the guard and marks the registered client as disabled.
        messenger.send(Message.obtain(null, IncomingHandler.PAUSE));
        await(() -> !Apptimize.callGuard.isEnabled());
        assertTrue(client.disabled);
        // The guard is switched back on, and a client that registers after the pause is disabled
        // too and turns the guard off again, so the pause reaches later clients as well.
        Apptimize.callGuard.setEnabled(true);
        LogTag later = client();
        later.register();
        await(() -> later.disabled && !Apptimize.callGuard.isEnabled());
        Apptimize.callGuard = null;
    }
}
