package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void delayedTaskAtMostBringsARunForwardAndAtLeastPushesItBack() throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            CountDownLatch ran = new CountDownLatch(1);
            DelayedTask soon = new DelayedTask(executor, ran::countDown);
            soon.scheduleAtMost(60_000);
            soon.scheduleAtMost(0);
            assertTrue(ran.await(5, TimeUnit.SECONDS));

            AtomicInteger runs = new AtomicInteger();
            DelayedTask late = new DelayedTask(executor, runs::incrementAndGet);
            late.scheduleAtMost(1_000);
            late.scheduleAtLeast(60_000);
            late.scheduleAtMost(120_000); // already due sooner: no change
            Thread.sleep(300);
            assertEquals(0, runs.get());

            late.cancel();
            late.scheduleNow();
            Thread.sleep(200);
            assertEquals(0, runs.get());
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    public void ringBufferKeepsTheNewestInOrderAndDrains() {
        RingBuffer<Integer> buffer = new RingBuffer<>(3);
        buffer.add(1);
        buffer.add(2);
        assertEquals(Arrays.asList(1, 2), buffer.snapshot());
        for (int i = 3; i <= 7; i++) {
            buffer.add(i);
        }
        assertEquals(Arrays.asList(5, 6, 7), buffer.drain());
        assertTrue(buffer.drain().isEmpty());
        buffer.add(8);
        assertEquals(Arrays.asList(8), buffer.snapshot());
    }

    @Test
    public void deepEqualityComparesNumbersMapsAndLists() {
        assertTrue(DeepEquality.deepEquals(1, 1L));
        assertTrue(DeepEquality.deepEquals(2.0, 2));
        assertFalse(DeepEquality.deepEquals(2.5, 2));
        Map<String, Object> a = new HashMap<>();
        a.put("k", Arrays.asList(1, "x"));
        Map<String, Object> b = new HashMap<>();
        b.put("k", Arrays.asList(1L, "x"));
        assertTrue(DeepEquality.deepEquals(a, b));
        b.put("extra", null);
        assertTrue(DeepEquality.deepEquals(a, b));
        assertFalse(DeepEquality.mapsEqual(a, b));
        assertFalse(DeepEquality.deepEquals(Arrays.asList(1), Arrays.asList(1, 2)));
        assertFalse(DeepEquality.deepEquals(null, 1));
    }

    @Test
    public void checksumsIgnoreOrderButNotContent() {
        assertEquals(CryptoUtil.checksumValue(Arrays.asList(1, 2, 3)), CryptoUtil.checksumValue(Arrays.asList(3, 1, 2)));
        assertNotEquals(CryptoUtil.checksumValue(Arrays.asList(1, 2)), CryptoUtil.checksumValue(Arrays.asList(1, 3)));
        assertEquals(CryptoUtil.checksumValue(2.0), CryptoUtil.checksumValue(2));
        Map<String, Object> m1 = new HashMap<>();
        m1.put("a", 1);
        m1.put("b", Arrays.asList("x"));
        Map<String, Object> m2 = new java.util.TreeMap<>(m1);
        assertEquals(CryptoUtil.checksumValue(m1), CryptoUtil.checksumValue(m2));
        m2.put("a", 2);
        assertNotEquals(CryptoUtil.checksumMap(m1), CryptoUtil.checksumMap(m2));
    }

    @Test
    public void blankAlgorithmAndCharsetNamesMakeDigestHexAndGzipFail() {
        // The names come from the hidden string table, which stays blank.
        assertEquals("", CryptoUtil.digestStrings(List.of("a", "b"), null, List.of("c"), null));
        assertEquals("", CryptoUtil.toHexString(new byte[] {1, 2}));
        assertEquals("", CryptoUtil.rsaEncrypt("data"));
        try {
            CryptoUtil.gzipCompress("x");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof UnsupportedEncodingException);
        }
    }

    @Test
    public void attributeStorePutsRemovesAndQualifiesKeys() {
        AttributeStore store = AttributeStore.fromJson(new JSONObject("{\"raw\":1}"));
        Map<String, Object> update = new HashMap<>();
        update.put("age", 30);
        update.put("name", "x");
        assertTrue(store.putAll(AttributeKeys.DEFAULT, update));
        assertFalse(store.putAll(AttributeKeys.DEFAULT, Map.of("age", 30L)));
        Map<String, Object> removal = new HashMap<>();
        removal.put("name", null);
        assertTrue(store.putAll(AttributeKeys.DEFAULT, removal));
        assertFalse(store.putAll(AttributeKeys.DEFAULT, removal));

        assertEquals(Map.of("age", 30L), store.getUnqualifiedMap(AttributeKeys.DEFAULT));
        assertEquals(Map.of("raw", 1), store.filter(e -> !e.getKey().startsWith(AttributeKeys.DEFAULT.getPrefix())));
        assertEquals(2, store.filter(AttributeStore.createFilter()).size());
        store.removeQualified(AttributeKeys.DEFAULT);
        assertEquals(Map.of("raw", 1), store.getAttributes());

        AttributeStore prefixed = AttributeStore.fromPrefixedJson(new JSONObject("{\"k\":\"v\"}"));
        assertEquals(Map.of("k", "v"), prefixed.getUnqualifiedMap(AttributeKeys.DEFAULT));
    }

    @Test
    public void statusLineParsesCodeAndReason() {
        StatusLine line = StatusLine.parse("HTTP/1.1 101 Switching Protocols");
        assertEquals(101, line.code);
        assertEquals("Switching Protocols", line.reason);
        assertEquals("", StatusLine.parse("HTTP/1.1 200").reason);
        assertNull(StatusLine.parse(null));
        for (String bad : new String[] {"HTTP/1.1", "HTTP/1.1-200 OK", "HTTP/1.1 2x0 OK", "HTTP/1.1 200OK"}) {
            try {
                StatusLine.parse(bad);
                fail(bad);
            } catch (Exception e) {
                assertTrue(e instanceof ProtocolException);
            }
        }
    }

    @Test
    public void typedKeysAreEqualOnTypeNameAndNumber() {
        assertEquals(new TypedKey(String.class, "a", 1), new TypedKey(String.class, "a", 1));
        assertEquals(new TypedKey(String.class, null, null).hashCode(), new TypedKey(String.class, null, null).hashCode());
        assertNotEquals(new TypedKey(String.class, "a", 1), new TypedKey(Integer.class, "a", 1));
        assertNotEquals(new TypedKey(String.class, "a", 1), new TypedKey(String.class, "a", 2));
    }

    @Test
    public void componentCountsMatchesAndResolvesMissingKeys() {
        Component pattern = new Component(new JSONObject("{\"id\":5,\"cls\":\"Button\",\"gone\":null}"));
        Component tree = new Component(Map.of("id", 5L, "cls", "Button", "text", "hi"));
        assertEquals(2, pattern.countMatching(tree, key -> null));
        assertEquals(pattern, new Component(Map.of("id", 5, "cls", "Button")));

        Component withContext = new Component(Map.of("id", 5, "screen", "main"));
        assertEquals(2, withContext.countMatching(tree, key -> "screen".equals(key) ? "main" : null));
        assertEquals(-1, withContext.countMatching(tree, key -> "other"));
        assertEquals(2, Component.listFromJson(Component.listToJson(List.of(pattern, tree))).size());
    }
}
