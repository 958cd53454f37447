/*
 * Runs a BACnet/IP relay between a local UDP socket and a framed channel that Io carries, under a
 * renewable lease. send validates outbound data frames against an allow-list of "ip:port"
 * endpoints. receive lets only allowed endpoints through, or challenges unknown devices with a
 * ReadProperty and admits them once a matching reply arrives. All public methods are synchronized
 * on the instance, so the allow-list, pending challenges, counters, windows and the closed flag
 * are shared safely between the UDP and frame threads. Once close runs, every later call is a
 * no-op.
 */
package com.valsarix.connector.mesh.bacnet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

public final class BacnetPolicy {
    public interface Io {
        void udp(byte[] packet, String ip, int port);

        void frame(byte[] packet);

        void closeUdp();

        void shutdown();

        void trace(String event, String key, int value);
    }

    /**
     * root is the BBMD endpoint string. It is seeded into allowed and compared against every
     * source and destination to pick the BBMD-only paths.
     */
    private final Io io; private final LongSupplier clock; private final String bbmd, root;
    private final int port, localPort;
    private final BacnetLan.Config lan;
    private final Set<String> allowed = new HashSet<>();
    private final Map<String, Pending> pending = new HashMap<>();
    /**
     * count caps challenges and is never decremented, so at most 127 are sent per instance.
     * sequence feeds invoke ids.
     */
    private int count = 1, sequence = 137;
    private long discoveryUntil, leaseUntil;
    private boolean closed;

    public BacnetPolicy(Io io, String bbmd, int port, int localPort, LongSupplier clock) {
        this(io, bbmd, port, localPort, clock, null);
    }

    /**
     * lan switches to direct LAN mode, which requires the LAN address and port to equal bbmd and
     * port, and localPort to equal port. The first lease runs 35000 clock units from construction.
     */
    BacnetPolicy(Io io, String bbmd, int port, int localPort, LongSupplier clock, BacnetLan.Config lan) {
        if (!BacnetFrame.privateIp(bbmd) || port < 1 || port > 65535 || localPort < 1 || localPort > 65535
                || lan != null && (!lan.direct || !lan.address.equals(bbmd) || lan.port != port || localPort != port)) {
            throw new IllegalArgumentException("Invalid BACnet binding");
        }
        this.io = io; this.bbmd = bbmd; this.port = port; this.localPort = localPort; this.clock = clock;
        this.lan = lan; root = BacnetFrame.endpoint(bbmd, port); allowed.add(root);
        leaseUntil = clock.getAsLong() + 35000;
    }

    public synchronized void ready() {
        if (closed) return;
        io.trace("agent_ready", "udpPort", localPort);
        io.frame(BacnetFrame.encode(2, "0.0.0.0", localPort, new byte[0]));
    }

    /**
     * The expired-lease check runs before the null check, so even a null frame closes an expired
     * policy. Control 6 closes with an acknowledgement but no shutdown, control 8 renews the
     * lease, and only op 3 carries a packet.
     */
    public synchronized boolean send(BacnetFrame f) {
        if (closed) return false;
        if (clock.getAsLong() >= leaseUntil) { close(true, true); return false; }
        if (f == null) return false;
        if (f.control(6)) { close(true, false); return true; }
        if (f.control(8)) { leaseUntil = clock.getAsLong() + 35000; return true; }
        if (f.op != 3) return false;
        var ep = BacnetFrame.endpoint(f.ip, f.port); var b = f.payload;
        // Functions other than 10 (unicast) may go only to the BBMD. The payload must also pass
        // the engineering whitelist.
        if (!allowed.contains(ep) || !valid(b) || !engineeringAllowed(b) || (b[1] & 255) != 10 && !root.equals(ep)) return false;
        // In LAN mode the BBMD endpoint accepts only function 9, and other targets accept only
        // function 10 to addresses inside the LAN.
        if (lan != null && (root.equals(ep) ? b[1] != 9 : b[1] != 10 || !lan.contains(f.ip))) return false;
        var n = npdu(b, 4);
        // An unrouted unconfirmed service 8 sent through the BBMD opens a 5000-unit window in
        // which receive may challenge unknown I-Am senders.
        if (root.equals(ep) && b[1] == 9 && n != null && (n.control & 0x80) == 0 && (b[n.offset] & 240) == 0x10
                && n.offset + 1 < b.length && b[n.offset + 1] == 8) discoveryUntil = clock.getAsLong() + 5000;
        if (lan != null && root.equals(ep)) {
            // The packet is cloned so that the caller's payload is not rewritten when function 9
            // becomes 11 for the LAN broadcast.
            var broadcast = b.clone(); broadcast[1] = 11;
            udpSend(broadcast, lan.broadcast, port); return true;
        }
        udpSend(b, f.ip, f.port); return true;
    }

    public synchronized void receive(byte[] b, String ip, int udpPort) {
        if (closed) return;
        if (clock.getAsLong() >= leaseUntil) { close(true, true); return; }
        if (!valid(b)) return;
        var ep = BacnetFrame.endpoint(ip, udpPort); var fn = b[1] & 255;
        // In LAN mode only unicast or broadcast packets from the policy port and from LAN hosts
        // are considered.
        if (lan != null && (udpPort != port || !lan.contains(ip) || fn != 10 && fn != 11)) return;
        if (root.equals(ep) && fn == 0 && b.length >= 6) io.trace("agent_fdr_result", "result", BacnetFrame.u16(b, 4));
        // For function 4 (forwarded) the NPDU starts at 10, after the 4-byte BVLC header and the
        // 6-byte original-source address.
        var n = npdu(b, fn == 4 ? 10 : 4);
        if (!allowed.contains(ep)) {
            // A reply from an unknown endpoint may complete its pending challenge and add it to
            // allowed, which is why the set is checked again.
            if (n != null) verified(ep, b, n);
            if (!allowed.contains(ep)) {
                if (n != null && (fn == 10 || lan != null && fn == 11) && clock.getAsLong() < discoveryUntil) challenge(ep, b, n, "I-Am in requested discovery window");
                // In LAN mode an unknown sender's network-layer message 1 or 19, up to 512 bytes,
                // is rewrapped as a function-4 packet carrying its IPv4 and port. It is then
                // emitted as if it came from the BBMD.
                if (lan != null && n != null && b.length <= 512 && (n.control & 0x80) != 0 && ((b[n.offset] & 255) == 1 || (b[n.offset] & 255) == 19)) emit(3, root, BacnetFrame.bvlc(4, BacnetFrame.concat(BacnetFrame.ipv4(ip), BacnetFrame.bytes(udpPort >> 8, udpPort), Arrays.copyOfRange(b, 4, b.length))));
                return;
            }
        }
        // A forwarded I-Am from the BBMD challenges the original sender, whose endpoint is read
        // from bytes 4 to 9.
        if (root.equals(ep) && fn == 4 && n != null) challenge(BacnetFrame.endpoint(b, 4), b, n, "BBMD forwarded I-Am");
        if (fn == 4 && !root.equals(ep)) return;
        if (fn != 0 && fn != 4 && fn != 7 && fn != 10 && fn != 11) return;
        emit(3, ep, b);
    }

    public synchronized void tick() {
        // Pending entries past their expiry are dropped here. challenge and verified also ignore
        // stale entries on their own.
        if (closed) return; var now = clock.getAsLong(); pending.values().removeIf(v -> v.expires < now);
        if (now >= leaseUntil) close(true, true);
    }

    public synchronized void reject() { if (!closed) io.frame(BacnetFrame.encode(4, "0.0.0.0", 0, "Endpoint destination or BACnet operation rejected".getBytes(StandardCharsets.UTF_8))); }
    public synchronized void close() { close(false, false); }
    /**
     * ack sends the op-7 frame and shutdown calls io.shutdown. A UDP failure during deregistration
     * is swallowed. shutdown runs in finally, so it still happens if closeUdp or trace throws.
     */
    private void close(boolean ack, boolean shutdown) {
        if (closed) return; closed = true; allowed.clear(); pending.clear();
        // Outside LAN mode this sends a function-5 registration with a zero TTL to the BBMD.
        if (lan == null) try { udpSend(BacnetFrame.bvlc(5, BacnetFrame.bytes(0, 0)), bbmd, port); } catch (RuntimeException ignored) {}
        try { io.closeUdp(); io.trace("agent_closed", "udpPort", localPort); if (ack) io.frame(BacnetFrame.encode(7, "0.0.0.0", 0, new byte[0])); }
        finally { if (shutdown) io.shutdown(); }
    }

    private void udpSend(byte[] packet, String ip, int udpPort) {
        // Only a 6-byte function-5 packet is bracketed by the fdr trace events.
        boolean fdr = packet.length == 6 && packet[0] == (byte) 0x81 && packet[1] == 5;
        if (fdr) io.trace("agent_fdr_send", "udpPort", localPort);
        io.udp(packet, ip, udpPort);
        if (fdr) io.trace("agent_fdr_return", "udpPort", localPort);
    }
    /**
     * ep is split at its first colon into host and port, so it must have the "ip:port" form.
     */
    private void emit(int op, String ep, byte[] b) { var i = ep.indexOf(':'); io.frame(BacnetFrame.encode(op, ep.substring(0, i), Integer.parseInt(ep.substring(i + 1)), b)); }

    private static final class Npdu { byte[] sadr; int offset, control, snet; }
    private static final class Pending { int invoke, snet; long expires; byte[] id, sadr, iam; String reason; }

    private void challenge(String ep, byte[] b, Npdu n, String reason) {
        int p = n.offset; var old = pending.get(ep); if (old != null && old.expires < clock.getAsLong()) pending.remove(ep);
        // A challenge needs an unrouted APDU of at least 7 bytes that is unconfirmed service 0
        // with a 4-byte object identifier (tag 196) whose top 10 bits equal 8. No challenge may
        // already be pending, the endpoint must not be allowed yet, and count must be below 128.
        if ((n.control & 0x80) != 0 || b.length < p + 7 || (b[p] & 240) != 16 || b[p + 1] != 0 || (b[p + 2] & 255) != 196
                || ((b[p + 3] & 255) << 2 | (b[p + 4] & 255) >> 6) != 8 || pending.containsKey(ep) || allowed.contains(ep) || count >= 128) return;
        int i = ep.indexOf(':'); var ip = ep.substring(0, i); if (!BacnetFrame.privateIp(ip) || Integer.parseInt(ep.substring(i + 1)) != port) return;
        // Invoke ids stay within 32..231. The first challenge uses (137 % 200) + 32 = 169. The
        // reply must arrive within 4000 units.
        var v = new Pending(); v.id = Arrays.copyOfRange(b, p + 3, p + 7); v.invoke = (sequence++ % 200) + 32; v.expires = clock.getAsLong() + 4000;
        v.snet = n.snet; v.sadr = n.sadr; v.reason = reason;
        // A unicast I-Am, or a LAN broadcast one, of at most 512 bytes is kept so that verified
        // can replay it after admission.
        v.iam = b[1] == 10 || lan != null && b[1] == 11 ? b.length <= 512 ? b.clone() : null : null;
        var npci = BacnetFrame.bytes(1, 4);
        // A routed device is addressed back through its source network: control 0x24, DNET and
        // DADR from snet and sadr, and hop count 255.
        if (n.snet != 0) npci = BacnetFrame.concat(BacnetFrame.bytes(1, 0x24, n.snet >> 8, n.snet, n.sadr.length), n.sadr, BacnetFrame.bytes(255));
        var packet = BacnetFrame.bvlc(10, BacnetFrame.concat(npci, BacnetFrame.bytes(0, 5, v.invoke, 12, 12), v.id, BacnetFrame.bytes(25, 75)));
        pending.put(ep, v); count++; udpSend(packet, ip, port);
    }

    private boolean verified(String ep, byte[] b, Npdu n) {
        var v = pending.get(ep); int p = n.offset;
        // The reply must be exactly 17 APDU bytes, an unsegmented type-3 ack for this invoke id
        // and service 12, ending with byte 63. It must also come from the same routed source as
        // the challenge.
        if (v == null || v.expires < clock.getAsLong() || (n.control & 0x80) != 0 || b.length != p + 17 || b[p + 16] != 63
                || (b[p] & 240) != 48 || (b[p] & 8) != 0 || (b[p + 1] & 255) != v.invoke || b[p + 2] != 12
                || n.snet != v.snet || v.snet != 0 && !Arrays.equals(n.sadr, v.sadr)) return false;
        if (b[p + 3] != 12 || b[p + 8] != 25 || b[p + 9] != 75 || b[p + 10] != 62 || (b[p + 11] & 255) != 196) return false;
        // The 4-byte identifier must appear twice: once as the echoed object id and once as the
        // returned value.
        for (int i = 0; i < 4; i++) if (b[p + 4 + i] != v.id[i] || b[p + 12 + i] != v.id[i]) return false;
        pending.remove(ep); allowed.add(ep);
        emit(5, ep, (v.reason + " + correlated ReadProperty object-identifier response").getBytes(StandardCharsets.UTF_8));
        if (v.iam != null) emit(3, ep, v.iam); return true;
    }

    /**
     * The length field at offset 2 must equal the array length, which bounds packets to 4..8192
     * bytes.
     */
    static boolean valid(byte[] b) { return b != null && b.length >= 4 && b.length <= BacnetFrame.MAX_PAYLOAD && b[0] == (byte) 0x81 && BacnetFrame.u16(b, 2) == b.length; }

    private static boolean engineeringAllowed(byte[] b) {
        int fn = b[1] & 255;
        if (fn == 5) return b.length == 6 && BacnetFrame.u16(b, 4) <= 120;
        if (fn == 6) return b.length == 4;
        if (fn != 9 && fn != 10) return false;
        var npdu = npdu(b, 4); if (npdu == null) return false; int p = npdu.offset;
        // Network-layer messages are limited to types 0, 1, 18 and 19. APDUs need a minimum length
        // per PDU type, and types 0 and 3 need 2 more bytes when the segmented bit 8 is set.
        if ((npdu.control & 0x80) != 0) { int message = b[p] & 255; return message == 0 || message == 1 || message == 18 || message == 19; }
        int type = (b[p] & 255) >> 4;
        if (type == 0) return b.length >= p + (((b[p] & 8) != 0 ? 6 : 4));
        if (type == 1) return b.length >= p + 2;
        if (type == 3) return b.length >= p + (((b[p] & 8) != 0 ? 5 : 3));
        if (type == 4) return b.length >= p + 4;
        return (type == 2 || type == 5 || type == 6 || type == 7) && b.length >= p + 3;
    }

    private static Npdu npdu(byte[] b, int start) {
        // The version must be 1, and control bits 0x40 and 0x10 must be clear.
        if (b.length < start + 3 || b[start] != 1 || (b[start + 1] & 80) != 0) return null;
        var n = new Npdu(); n.control = b[start + 1] & 255; int p = start + 2;
        // When a destination is present, the 2-byte DNET, the length byte and the DADR are
        // skipped, and its hop-count byte is skipped after the source. For 81 0a 00 08 01 00 10
        // 08, control 0 gives an offset of 6.
        if ((n.control & 32) != 0) { if (p + 3 > b.length) return null; p += 3 + (b[p + 2] & 255); }
        if ((n.control & 8) != 0) {
            if (p + 3 > b.length) return null;
            n.snet = BacnetFrame.u16(b, p); int len = b[p + 2] & 255; p += 3;
            if (n.snet == 0 || n.snet == 0xffff || len == 0 || p + len > b.length) return null;
            n.sadr = Arrays.copyOfRange(b, p, p + len); p += len;
        }
        if ((n.control & 32) != 0) p++;
        // null means no APDU byte remains.
        n.offset = p; return p < b.length ? n : null;
    }
}
