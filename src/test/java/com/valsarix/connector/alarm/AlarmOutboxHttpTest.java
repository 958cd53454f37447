/*
 * Drives the alarm outbox's delivery cycle against a local HTTP server that answers from a queue
 * of scripted responses. Each tick, given an explicit clock value, posts due entries or looks up
 * their delivery receipts. The tests follow an entry's phase (pending, accepted, retired), its due
 * time and lookup flag, and the fault text per owner. Random is seeded with 1, so any randomized
 * timing repeats between runs.
 */
package com.valsarix.connector.alarm;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlarmOutboxHttpTest {
    static final String DEVICE = "0b4e7c1a-2f3d-4e5f-8a9b-0c1d2e3f4a5b";
    @TempDir Path dir;
    private HttpServer server;
    /**
     * Each answer is status, body and an optional Retry-After value. The handler polls one answer
     * per request, so an answer must be queued before every tick that sends.
     */
    private final Deque<String[]> answers = new ArrayDeque<>();
    /**
     * Records method, path and Authorization header, so tests check both the request order and the
     * bearer password.
     */
    private final List<String> requests = new ArrayList<>();
    private AlarmOutbox outbox;

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            requests.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " " + x.getRequestHeaders().getFirst("Authorization"));
            x.getRequestBody().readAllBytes();
            String[] a = answers.poll();
            if (a.length > 2) x.getResponseHeaders().add("Retry-After", a[2]);
            byte[] b = a[1].getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(Integer.parseInt(a[0]), b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        outbox = new AlarmOutbox(dir, new AlarmHttp(), new Random(1));
        // The trailing slash is trimmed by baseUrl (see the last test), so request paths come out
        // as /api/....
        outbox.configure(new AlarmOutbox.Config("http://127.0.0.1:" + server.getAddress().getPort() + "/", DEVICE, "pw", "r1"));
    }

    @AfterEach
    void stop() throws IOException { outbox.close(); server.stop(0); }

    private String enqueue(long now) throws IOException { return enqueue("owner", now); }
    /**
     * Enqueues a fixed alarm for the given owner, with both timestamps at now. It returns the
     * idempotency key the outbox assigned, read from the owner's lastKey.
     */
    private String enqueue(String owner, long now) throws IOException {
        outbox.enqueue(new AlarmProtocol.Event(owner, "direct", "alarm-1", "toOffnormal", now, now, "AHU1", "High temp", 10,
            "unacked", "Station", "Station", "Default", "Recipient",
            List.of(new AlarmProtocol.Destination("email", "ops@example.com"))), now);
        return outbox.owner(owner).lastKey;
    }

    /**
     * Echoes the key, with one email destination in the given status.
     */
    private static String receipt(String key, String status) {
        return "{\"idempotency_key\":\"" + key + "\",\"destinations\":[{\"channel\":\"email\",\"to\":\"ops@example.com\",\"status\":\"" + status + "\"}]}";
    }

    @Test
    void postThenReceiptLookupRetiresTheEntry() throws IOException {
        long now = 1_700_000_000_000L;
        String key = enqueue(now);
        answers.add(new String[] {"202", receipt(key, "sent")});
        // A 202 with a sent receipt moves the entry to accepted, and it no longer counts as
        // pending.
        outbox.tick(now);
        assertEquals("POST /api/devices/alarms Bearer pw", requests.get(0));
        assertEquals("accepted", outbox.state().entries.get(key).phase);
        assertEquals(0, outbox.pending(null));

        answers.add(new String[] {"200", receipt(key, "delivered")});
        // A minute later the tick looks the receipt up by key instead of reposting. A delivered
        // status retires the entry and leaves the owner with no fault.
        outbox.tick(now + 60_000);
        assertEquals("GET /api/devices/alarms/deliveries/" + key + " Bearer pw", requests.get(1));
        assertEquals("retired", outbox.state().entries.get(key).phase);
        assertEquals("delivered", outbox.owner("owner").destinations.get(0).status);
        assertEquals("", outbox.fault("owner"));
    }

    @Test
    void portalFailureWaitsRetryAfterThenLooksUpBeforeReposting() throws IOException {
        long now = 1_700_000_000_000L;
        String key = enqueue(now);
        // A 503 with Retry-After 120 pushes due at least 120_000 ms ahead and flags the entry for
        // a receipt lookup before any repost.
        answers.add(new String[] {"503", "{}", "120"});
        outbox.tick(now);
        AlarmOutbox.Entry e = outbox.state().entries.get(key);
        assertTrue(e.lookup);
        assertTrue(e.due >= now + 120_000);
        // At +60_000 nothing is due yet, so no request is sent.
        outbox.tick(now + 60_000);
        assertEquals(1, requests.size());

        answers.add(new String[] {"404", "{}"});
        // At due the lookup runs first. A 404 means no receipt, so the entry goes back to pending
        // with lookup cleared.
        outbox.tick(e.due);
        assertTrue(requests.get(1).startsWith("GET /api/devices/alarms/deliveries/" + key));
        assertFalse(e.lookup);
        assertEquals("pending", e.phase);
    }

    @Test
    void unauthorizedBlocksUntilCredentialsChange() throws IOException {
        long now = 1_700_000_000_000L;
        enqueue(now);
        // A 401 stops delivery for everyone, so fault(null) reports it, and ten minutes later
        // still no request goes out.
        answers.add(new String[] {"401", "{\"error\":\"bad password\"}"});
        outbox.tick(now);
        assertEquals("valsaRix delivery stopped: update alarm password or device UUID (401)", outbox.fault(null));
        outbox.tick(now + 600_000);
        assertEquals(1, requests.size());
        // New credentials clear the fault. This base URL has no trailing slash, and it is accepted
        // as well.
        outbox.configure(new AlarmOutbox.Config("http://127.0.0.1:" + server.getAddress().getPort(), DEVICE, "pw2", "r2"));
        assertEquals("", outbox.fault(null));
    }

    @Test
    void aMessageDiscardedWhileTheQueueIsFullIsQueuedWhenAnotherOwnerRaisesIt() throws IOException {
        long now = 1_700_000_000_000L;
        // Fills the queue to MAX_PENDING with accepted entries, so the next enqueue is discarded
        // and counted against its owner.
        for (int i = 0; i < AlarmOutbox.MAX_PENDING; i++) {
            AlarmOutbox.Entry e = new AlarmOutbox.Entry(); e.key = "k" + i; e.phase = "accepted";
            outbox.state().entries.put(e.key, e);
        }
        enqueue(now);
        assertEquals(1, outbox.owner("owner").discarded);
        // Retiring every entry frees room, and the same alarm raised by another owner is then
        // queued as pending.
        outbox.state().entries.values().forEach(e -> e.phase = "retired");
        String key = enqueue("other", now);
        assertEquals(1, outbox.pending("other"));
        assertEquals("pending", outbox.state().entries.get(key).phase);
    }

    @Test
    void retryAfterAcceptsSecondsAndDates() {
        // Retry-After accepts delta seconds (120 gives 120_000 ms). It also accepts an HTTP-date:
        // 60 s after the epoch minus a now of 30_000 gives 30_000. Unparseable text gives 0.
        assertEquals(120_000L, AlarmHttp.retryAfter("120", 0L));
        assertEquals(30_000L, AlarmHttp.retryAfter("Thu, 01 Jan 1970 00:01:00 GMT", 30_000L));
        assertEquals(0L, AlarmHttp.retryAfter("soon", 0L));
        // Non-HTTP schemes are rejected, and surrounding spaces and a trailing slash are trimmed.
        assertThrows(IllegalArgumentException.class, () -> AlarmHttp.baseUrl("ftp://portal"));
        assertEquals("https://portal.example", AlarmHttp.baseUrl(" https://portal.example/ "));
    }
}
