/*
 * Keeps a durable, single-worker outbox of alarm messages for a portal's alarm endpoint. enqueue
 * turns events into idempotent requests, deduplicates them through a ledger that maps transitions
 * to idempotency keys, and bounds the queue. Each tick makes at most one HTTP call: it posts a
 * pending entry, looks up its delivery receipt, or polls account status while blocked. Every
 * mutation sets dirty, and save writes the whole state as a checksummed envelope. A file lock held
 * from construction until close stops a second instance from sharing the directory, and configure
 * must run before enqueue or tick do anything.
 */
package com.valsarix.connector.alarm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Closeable so that close makes a final save before it releases the directory lock.
 */
final class AlarmOutbox implements Closeable {
    /**
     * MAX_PENDING bounds non-retired entries, both pending and accepted. MAX_LEDGER bounds the
     * ledger, and once it is reached new transitions are discarded. MAX_RECEIPTS is how many
     * retired entries trimReceipts keeps.
     */
    static final int MAX_PENDING = 500, MAX_LEDGER = 50_000, MAX_RECEIPTS = 256;
    /**
     * 8L << 20 is 8 MiB of queued body text. MAX_AGE is one day in milliseconds for pending
     * entries, and RECEIPT_AGE is 29 days for accepted ones.
     */
    static final long MAX_PENDING_BYTES = 8L << 20, MAX_AGE = 86_400_000L, RECEIPT_AGE = 29L * 86_400_000L;
    static final String API = "/api/devices/alarms";
    private final Path file; private final FileChannel lockChannel; private final FileLock lock;
    private final AlarmHttpTransport transport; private final Random random; private State state;
    /**
     * When dirty is false, save returns without writing, so every change to state must set it
     * first.
     */
    private Config config; private boolean dirty;
    static final class Config { final String base, device, token, revision;
        /**
         * Base and device are normalised here, the device by a UUID round trip, so tick's equality
         * checks against queued entries compare canonical forms. A malformed UUID throws
         * IllegalArgumentException.
         */
        Config(String b, String d, String t, String r) { base = AlarmHttp.baseUrl(b); device = UUID.fromString(d).toString(); token = t; revision = r; } }
    static final class Row { String channel, to, status, reason;
        Row(String c, String t, String s, String r) { channel = c; to = t; status = s; reason = r; } }
    static final class Stats { long discarded, lastHttp; int lastCode; String fault = "", lastKey = "";
        List<Row> destinations = new ArrayList<>(); }
    /**
     * phase moves from pending to accepted or retired, and from accepted to retired. lookup means
     * the next action is a GET for the receipt, not a POST. body holds the Base64 request and is
     * emptied on accept or retire.
     */
    static final class Entry { String key, device, base, body, phase = "pending";
        Set<String> owners = new LinkedHashSet<>(); List<AlarmProtocol.Destination> expected = new ArrayList<>();
        List<Row> rows = new ArrayList<>(); long created, due; int failures; boolean lookup; }
    static final class HttpActivity { long sequence, started, finished; int code;
        String method, target, key, bodySha256, error = ""; }
    /**
     * block is 0 or the HTTP code that stopped delivery (401, 402 or 403). sendNotBefore holds
     * back fresh posts after a 429, and statusDue is when the next status poll or blocked lookup
     * may run.
     */
    static final class State { int version = 1, block; String blockReason = "", authRevision = "", authDevice = ""; long statusDue, discarded, lastHttp, sendNotBefore; int lastCode;
        String fault = ""; Map<String, String> ledger = new LinkedHashMap<>();
        Map<String, Entry> entries = new LinkedHashMap<>(); Map<String, Stats> owners = new LinkedHashMap<>();
        long httpSequence; List<HttpActivity> httpActivity = new ArrayList<>(); }

    AlarmOutbox(Path directory, AlarmHttpTransport transport) throws IOException { this(directory, transport, new Random()); }
    AlarmOutbox(Path directory, AlarmHttpTransport transport, Random random) throws IOException {
        Files.createDirectories(directory); file = directory.resolve("alarm-delivery-state.json");
        this.transport = transport; this.random = random;
        // tryLock does not wait, so a second worker on the same directory fails at once instead of
        // hanging.
        lockChannel = FileChannel.open(directory.resolve("alarm-delivery.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock acquired = null;
        try { acquired = lockChannel.tryLock();
            if (acquired == null) throw new IOException("Another alarm delivery worker owns this station outbox");
            // A pending entry may have been posted just before a crash, so it is flagged for
            // lookup and the portal is asked before anything is reposted.
            lock = acquired; state = load(); for (Entry e : state.entries.values()) if (e.phase.equals("pending")) e.lookup = true;
            // Saving now makes the restored lookup flags durable before any HTTP traffic starts.
            dirty = true; save(); }
        catch (Exception e) { if (acquired != null) acquired.release(); lockChannel.close();
            // Releasing and closing on every failure path leaves the lock free for a later
            // attempt.
            if (e instanceof IOException) throw (IOException) e; throw new IOException("Cannot open alarm delivery outbox", e); }
    }

    void configure(Config c) throws IOException { config = c;
        // A 401 block clears only when the credentials differ from those recorded when it was set.
        // Re-applying the same config keeps delivery stopped, while other blocks clear through
        // pollAccount.
        if (state.block == 401 && (!state.authRevision.equals(c.revision) || !state.authDevice.equals(c.device))) {
            state.block = 0; state.blockReason = ""; state.fault = ""; dirty = true; save(); } }
    Stats owner(String id) { return state.owners.computeIfAbsent(id, k -> new Stats()); }
    State state() { return state; }
    /**
     * A null owner counts pending entries for every owner.
     */
    int pending(String owner) { int count = 0; for (Entry e : state.entries.values())
        if (e.phase.equals("pending") && (owner == null || e.owners.contains(owner))) count++; return count; }
    /**
     * An active block overrides both the global fault and the per-owner fault.
     */
    String fault(String id) { return state.block != 0 ? blockText() : id == null ? state.fault : owner(id).fault; }
    String blockText() { return state.block == 401 ? "valsaRix delivery stopped: update alarm password or device UUID (401)"
        : state.block == 402 && (state.blockReason.equals("insufficient_credit") || state.blockReason.equals("refill_failed")) ? "valsaRix delivery stopped: no credit (" + state.blockReason + ")"
        : "valsaRix delivery stopped: " + state.blockReason + " (" + state.block + ")"; }

    void discard(String owner, String reason) throws IOException { discard(owner, 1, reason); }
    void discard(String owner, long count, String reason) throws IOException { state.discarded += count; Stats s = owner(owner); s.discarded += count;
        s.fault = AlarmProtocol.safe(reason); state.fault = s.fault; dirty = true; save(); }

    void enqueue(AlarmProtocol.Event event, long now) throws IOException {
        if (config == null) throw new IOException("Alarm delivery not configured");
        // A transition already in the ledger is ignored silently, and because this check runs
        // before the capacity check, repeats are never reported as discards.
        String ledger = event.ledgerId(config.device); if (state.ledger.containsKey(ledger)) return;
        if (state.ledger.size() >= MAX_LEDGER) { discard(event.owner, "Transition ledger full; no new paid messages accepted"); return; }
        if (event.destinations.isEmpty()) return; AlarmProtocol.Request r;
        try { r = AlarmProtocol.request(config.device, event); } catch (IllegalArgumentException ex) { discard(event.owner, ex.getMessage()); return; }
        // alreadyRecorded is read before the put so the new mapping is not counted. A key whose
        // entry has been trimmed only updates lastKey and is never sent again.
        Entry existing = state.entries.get(r.key); boolean alreadyRecorded = state.ledger.containsValue(r.key);
        state.ledger.put(ledger, r.key);
        // A second owner joining a live entry gets that entry's current result at once.
        if (existing != null) { existing.owners.add(event.owner); copyResult(existing, event.owner); dirty = true; save(); return; }
        if (alreadyRecorded) { owner(event.owner).lastKey = r.key; dirty = true; save(); return; }
        // Only pending entries still hold a body, because accepted and retired ones were emptied.
        long bytes = 0; for (Entry e : state.entries.values()) if (e.phase.equals("pending")) bytes += e.body.length();
        // Accepted entries still count toward MAX_PENDING because they wait for final receipts. A
        // discarded message leaves the ledger, so its key is never taken for one already recorded.
        long active = state.entries.values().stream().filter(e -> !e.phase.equals("retired")).count();
        if (active >= MAX_PENDING || bytes + r.bytes.length > MAX_PENDING_BYTES) { state.ledger.remove(ledger); discard(event.owner, "Alarm queue or receipt capacity full; message discarded"); return; }
        Entry e = new Entry(); e.key = r.key; e.device = config.device; e.base = config.base; e.body = Base64.getEncoder().encodeToString(r.bytes);
        e.created = now; e.due = now; e.expected = r.destinations; e.owners.add(event.owner); state.entries.put(e.key, e);
        Stats s = owner(event.owner); s.fault = ""; s.lastKey = e.key; s.destinations = new ArrayList<>(); trimReceipts(); dirty = true; save(); }

    /**
     * Any block other than 401 gets statusDue 0, so the next tick polls status at once. A 401 is
     * left for configure.
     */
    void resume() throws IOException { if (state.block != 401) { if (state.block == 0) state.fault = ""; state.statusDue = 0; dirty = true; save(); } }

    void tick(long now) throws IOException { if (config == null) return;
        // Entries are aged first, so an expired pending entry is never selected in the same tick.
        for (Entry e : state.entries.values()) { if (e.phase.equals("pending") && now - e.created > MAX_AGE) retire(e, "Alarm queue age exceeded; message discarded");
            if (e.phase.equals("accepted") && now - e.created > RECEIPT_AGE) e.phase = "retired"; }
        if (dirty) save(); if (state.block == 401) return;
        // While blocked, receipt lookups for accepted entries go on until statusDue, and after
        // that only the account status is polled.
        if (state.block != 0) { if (now < state.statusDue) { for (Entry e : state.entries.values()) if (e.phase.equals("accepted") && e.due <= now) { lookup(e, now); break; } }
            else pollAccount(now); return; }
        // The entry with the earliest due wins, and the strict < keeps the first in insertion
        // order on ties. Only fresh posts wait for sendNotBefore; lookups do not.
        Entry selected = null; for (Entry e : state.entries.values()) if (!e.phase.equals("retired") && e.due <= now
            && (!e.phase.equals("pending") || e.lookup || now >= state.sendNotBefore)
            && (selected == null || e.due < selected.due)) selected = e;
        if (selected == null) return; Entry e = selected;
        // An entry queued for another device or portal is retired, never sent with the current
        // credentials.
        if (!e.device.equals(config.device) || !e.base.equals(config.base)) { retire(e, "Queued portal/device differs from current configuration; message retired"); save(); return; }
        if (e.phase.equals("accepted") || e.lookup) lookup(e, now); else post(e, now); }

    private AlarmHttpTransport.Response call(String method, String path, byte[] body, Entry e, long now) throws IOException {
        // The activity is recorded and saved before the transport runs, so a crash mid-call still
        // leaves a trace of the attempt.
        HttpActivity activity = new HttpActivity(); activity.sequence = ++state.httpSequence; activity.started = now; activity.method = method;
        activity.target = path.equals(API) ? "send" : path.equals(API + "/status") ? "status" : "delivery";
        activity.key = e == null ? "" : e.key; activity.bodySha256 = "";
        if (body != null) { try { activity.bodySha256 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body)); }
            catch (NoSuchAlgorithmException impossible) { throw new IOException("SHA-256 unavailable", impossible); } }
        // Only the latest 64 activities are kept, the oldest removed first.
        state.httpActivity.add(activity); if (state.httpActivity.size() > 64) state.httpActivity.remove(0);
        // lastCode 0 marks a call in flight until a response code arrives.
        state.lastHttp = now; state.lastCode = 0; if (e != null) for (String id : e.owners) { owner(id).lastHttp = now; owner(id).lastCode = 0; }
        dirty = true; save();
        try { AlarmHttpTransport.Response r = transport.call(config.base, config.token, method, path, body); activity.code = r.code; state.lastCode = r.code;
            if (e != null) for (String id : e.owners) owner(id).lastCode = r.code; return r; }
        catch (IOException | RuntimeException failure) { activity.error = failure.getClass().getSimpleName(); throw failure; }
        finally { activity.finished = System.currentTimeMillis(); dirty = true; }
    }
    /**
     * lookup is persisted before the POST, so after a crash or an unclear response the next
     * attempt asks for the receipt instead of reposting.
     */
    private void post(Entry e, long now) throws IOException { e.lookup = true; dirty = true; save();
        try { AlarmHttpTransport.Response r = call("POST", API, Base64.getDecoder().decode(e.body), e, now);
            // 202 accepts. 401, 402 and 403 block, leaving the entry flagged for lookup. 409 and
            // 422 retire. 429 clears lookup so the entry is reposted later and holds back every
            // fresh post until its due. 5xx keeps lookup so the delivery is checked. A receipt
            // that fails validation throws into the catch and is retried.
            if (r.code == 202) accept(e, r.body, now); else if (block(r, now)) {}
            else if (r.code == 409 || r.code == 422) retire(e, "HTTP " + r.code + ": " + AlarmProtocol.reason(r.body));
            else if (r.code == 429) { e.lookup = false; retry(e, now, r.retryAfter, "Portal rate limited alarm delivery"); state.sendNotBefore = Math.max(state.sendNotBefore, e.due); }
            else if (r.code >= 500) retry(e, now, r.retryAfter, "Portal failure; checking delivery before retry");
            else retire(e, "Unexpected HTTP " + r.code + "; no delivery accepted"); }
        catch (IOException ex) { retry(e, now, null, "Portal response uncertain; checking delivery before retry"); }
        dirty = true; save(); }

    /**
     * 200 or 202 accepts the receipt. A block pushes an accepted entry a minute on. 404 or 204 for
     * an entry not yet accepted means the portal has no delivery, so lookup is cleared and the
     * entry will be reposted after backoff. Everything else retries the lookup only.
     */
    private void lookup(Entry e, long now) throws IOException { boolean accepted = e.phase.equals("accepted");
        try { AlarmHttpTransport.Response r = call("GET", API + "/deliveries/" + e.key, null, e, now);
            if (r.code == 200 || r.code == 202) accept(e, r.body, now);
            else if (block(r, now)) { if (accepted) e.due = due(now, 60_000); }
            else if ((r.code == 404 || r.code == 204) && !accepted) { e.lookup = false; retry(e, now, null, "No completed delivery; retry scheduled"); }
            else retry(e, now, r.retryAfter, "Delivery lookup unavailable; no message reposted"); }
        catch (IOException ex) { retry(e, now, null, "Delivery lookup unavailable; no message reposted"); }
        dirty = true; save(); }

    /**
     * statusDue moves a minute ahead first, so a failed or unknown response waits that long before
     * the next poll.
     */
    private void pollAccount(long now) throws IOException { state.statusDue = now + 60_000; dirty = true;
        try { AlarmHttpTransport.Response r = call("GET", API + "/status", null, null, now);
            if (r.code == 200) { JsonObject o = AlarmProtocol.object(r.body); String delivery = AlarmProtocol.string(o, "delivery");
                if (delivery.equals("ok")) { state.block = 0; state.blockReason = ""; state.fault = ""; }
                else if (delivery.equals("empty") || delivery.equals("suspended")) { state.block = delivery.equals("empty") ? 402 : 403;
                    state.blockReason = AlarmProtocol.safe(AlarmProtocol.string(o, "reason")); if (state.blockReason.isEmpty()) state.blockReason = delivery.equals("empty") ? "insufficient_credit" : "suspended"; } }
            else if (r.code == 401) block(r, now); else if (r.code == 429) state.statusDue = due(now, Math.max(60_000, AlarmHttp.retryAfter(r.retryAfter, now))); }
        catch (IOException e) { /* block stays; next poll waits until statusDue */ }
        save(); }

    private boolean block(AlarmHttpTransport.Response r, long now) { if (r.code != 401 && r.code != 402 && r.code != 403) return false;
        // A repeated block never pushes an existing poll later. With statusDue 30 seconds away,
        // next stays 30 seconds, not 60.
        long next = due(now, 60_000); if (state.block != 0 && state.statusDue != 0) next = Math.min(next, state.statusDue);
        // The credentials are recorded so that configure can tell whether a 401 still applies.
        state.block = r.code; state.blockReason = AlarmProtocol.reason(r.body); state.authRevision = config.revision; state.authDevice = config.device; state.statusDue = next; dirty = true; return true; }

    private void accept(Entry e, String body, long now) throws IOException { JsonObject root = AlarmProtocol.object(body);
        // A receipt must name this key, report each expected destination exactly once with a known
        // status, and cover all of them. Otherwise the IOException makes the caller retry.
        if (!AlarmProtocol.string(root, "idempotency_key").equals(e.key) || !root.has("destinations") || !root.get("destinations").isJsonArray()) throw new IOException("Portal receipt does not match the queued idempotency key");
        List<Row> rows = new ArrayList<>(); Set<AlarmProtocol.Destination> seen = new HashSet<>();
        for (JsonElement element : root.getAsJsonArray("destinations")) { if (!element.isJsonObject()) throw new IOException("Invalid destination receipt"); JsonObject o = element.getAsJsonObject();
            String c = AlarmProtocol.string(o, "channel"), t = AlarmProtocol.string(o, "to"), s = AlarmProtocol.string(o, "status");
            AlarmProtocol.Destination d = new AlarmProtocol.Destination(c, t);
            if (!e.expected.contains(d) || !seen.add(d) || !Arrays.asList("sent", "delivered", "failed", "rejected").contains(s)) throw new IOException("Unexpected destination or status in portal receipt");
            // a row already in a terminal status is kept over a new report
            Row old = null; for (Row v : e.rows) if (v.channel.equals(c) && v.to.equals(t)) old = v;
            // A row already past "sent" is kept, so an earlier terminal status is never
            // overwritten.
            rows.add(old != null && !old.status.equals("sent") ? old : new Row(c, t, s, AlarmProtocol.safe(AlarmProtocol.string(o, "reason")))); }
        if (seen.size() != e.expected.size()) throw new IOException("Incomplete portal receipt");
        // Any row still "sent" keeps the entry accepted, and it is looked up again a minute later.
        // Rows of sent and delivered stay accepted; rows of delivered and failed retire.
        e.rows = rows; e.phase = rows.stream().anyMatch(v -> v.status.equals("sent")) ? "accepted" : "retired"; e.lookup = false; e.body = ""; e.failures = 0; e.due = now + 60_000;
        for (String id : e.owners) copyResult(e, id); state.fault = rows.stream().anyMatch(v -> v.status.equals("failed") || v.status.equals("rejected")) ? "One or more destinations failed or were rejected" : ""; trimReceipts(); dirty = true; }

    private void copyResult(Entry e, String id) { Stats s = owner(id); s.lastKey = e.key; s.destinations = new ArrayList<>(e.rows); s.fault = "";
        // When several rows failed, the last one sets the owner's fault.
        for (Row r : e.rows) if (r.status.equals("failed") || r.status.equals("rejected")) s.fault = "Destination " + r.status + ": " + r.reason; }

    /**
     * Saturates rather than overflows: now = Long.MAX_VALUE - 10 with a delay of 60000 gives
     * Long.MAX_VALUE.
     */
    private static long due(long now, long delay) { return delay > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + delay; }
    private void retry(Entry e, long now, String retryAfter, String fault) { e.failures = Math.min(30, e.failures + 1);
        // The backoff is 5 s times 2^(failures-1), capped at 15 minutes, with a jitter factor from
        // 0.8 to 1.2. With three failures it is 20 s, so 16–24 s. From nine failures on, 5000 ×
        // 256 = 1,280,000 ms is capped to 900,000 ms. A longer Retry-After wins.
        long backoff = (long) (Math.min(15 * 60_000L, 5000L * (1L << Math.min(18, e.failures - 1))) * (0.8 + random.nextDouble() * 0.4));
        e.due = due(now, Math.max(backoff, AlarmHttp.retryAfter(retryAfter, now))); state.fault = fault; for (String id : e.owners) owner(id).fault = fault; dirty = true; }
    private void retire(Entry e, String reason) { e.phase = "retired"; e.body = ""; state.discarded++; for (String id : e.owners) { Stats s = owner(id); s.discarded++; s.fault = reason; s.lastKey = e.key; } state.fault = reason; dirty = true; }
    /**
     * Retired entries are removed oldest first until 256 remain. Their keys stay in the ledger, so
     * enqueue's alreadyRecorded path will not resend them.
     */
    private void trimReceipts() { int count = 0; for (Entry e : state.entries.values()) if (e.phase.equals("retired")) count++; Iterator<Entry> it = state.entries.values().iterator();
        while (count > MAX_RECEIPTS && it.hasNext()) if (it.next().phase.equals("retired")) { it.remove(); count--; } }

    /**
     * A missing file starts an empty state. A file over 32 MiB refuses to load instead of being
     * read.
     */
    private State load() throws IOException { if (!Files.exists(file)) return new State(); if (Files.size(file) > (32L << 20)) throw new IOException("Alarm outbox exceeds storage bound");
        try { JsonObject envelope = AlarmProtocol.object(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            // A checksum mismatch stops startup, because an unknown state could resend messages
            // that were already paid for.
            String payload = AlarmProtocol.string(envelope, "payload"); if (!AlarmProtocol.digest("outbox-v1", Collections.singletonList(payload)).equals(AlarmProtocol.string(envelope, "sha256"))) throw new IOException("Alarm outbox checksum failed; refusing to resend");
            State s = AlarmStateCodec.decode(AlarmProtocol.object(new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8)));
            if (s == null || s.version != 1 || s.entries == null || s.ledger == null || s.owners == null || s.ledger.size() > MAX_LEDGER) throw new IOException("Invalid alarm outbox; refusing to resend"); return s; }
        catch (RuntimeException e) { throw new IOException("Invalid alarm outbox; refusing to resend", e); } }
    void save() throws IOException { if (!dirty) return; String payload = Base64.getEncoder().encodeToString(AlarmProtocol.JSON.toJson(AlarmStateCodec.encode(state)).getBytes(StandardCharsets.UTF_8));
        JsonObject envelope = new JsonObject(); envelope.addProperty("payload", payload); envelope.addProperty("sha256", AlarmProtocol.digest("outbox-v1", Collections.singletonList(payload)));
        byte[] data = AlarmProtocol.JSON.toJson(envelope).getBytes(StandardCharsets.UTF_8); if (data.length > (32 << 20)) throw new IOException("Alarm outbox storage full; no new sends permitted");
        // The data is written to a temp file and forced to disk, then moved atomically over the
        // state file, so a crash leaves either the old state or the new one.
        Path temp = file.resolveSibling("alarm-delivery-state.tmp"); try (FileChannel out = FileChannel.open(temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) { ByteBuffer b = ByteBuffer.wrap(data); while (b.hasRemaining()) out.write(b); out.force(true); }
        // dirty is cleared only after the move succeeds, so a failed save is tried again on the
        // next call.
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); dirty = false; }
    /**
     * The nested finally blocks release the lock and close the channel even when the final save
     * throws.
     */
    @Override public void close() throws IOException { try { save(); } finally { try { lock.release(); } finally { lockChannel.close(); } } }
}
