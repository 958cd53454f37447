/*
 * Drives BacnetPolicy through its Io callback with a hand-stepped clock, and checks BacnetFrame
 * and BacnetLan on their own. The anonymous Io records each outgoing UDP datagram as "ip:port hex"
 * in udp, decodes each frame handed back into frames, and sets shutdown; closeUdp and trace do
 * nothing. Time comes from clock via clock::get, so a test moves time only by adding to it.
 * Payloads reach send as op-3 frames built by frame(), which encodes and then decodes them, so
 * every test input has passed through BacnetFrame's own wire format.
 */
package com.valsarix.connector.mesh.bacnet;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

class BacnetPolicyTest {
    final AtomicLong clock = new AtomicLong(1000);
    final List<String> udp = new ArrayList<>();
    final List<BacnetFrame> frames = new ArrayList<>();
    boolean shutdown;
    final BacnetPolicy.Io io = new BacnetPolicy.Io() {
        public void udp(byte[] p, String ip, int port) { udp.add(ip + ":" + port + " " + HexFormat.of().formatHex(p)); }
        public void frame(byte[] p) { frames.add(BacnetFrame.decode(ByteBuffer.wrap(p))); }
        public void closeUdp() { }
        public void shutdown() { shutdown = true; }
        public void trace(String e, String k, int v) { }
    };
    static byte[] hex(String s) { return HexFormat.of().parseHex(s); }
    static BacnetFrame frame(String ip, int port, String payload) { return BacnetFrame.decode(ByteBuffer.wrap(BacnetFrame.encode(3, ip, port, hex(payload)))); }
    static final String WHO_IS = "8109000801001008";
    static final String I_AM = "810a001401001000c4020004d22205c491032105";

    @Test
    void bbmdModeSendsOnlyToAllowedEndpointsAndEndsWhenTheLeaseRunsOut() {
        BacnetPolicy p = new BacnetPolicy(io, "10.0.0.1", 47808, 50000, clock::get);
        p.ready();
        // ready() is expected to hand back an op-2 frame first, and it stays the only frame until
        // a datagram from the allowed endpoint arrives.
        assertEquals(2, frames.get(0).op);
        assertTrue(p.send(frame("10.0.0.1", 47808, WHO_IS)));
        // The accepted payload goes out unchanged to the given endpoint.
        assertEquals("10.0.0.1:47808 " + WHO_IS, udp.get(0));
        // Another host on the same port is refused.
        assertFalse(p.send(frame("10.0.0.9", 47808, "810a001101040005010c0c020004d2194d")));
        // This payload is refused even at the allowed endpoint, so sending depends on the content
        // and not only on the address.
        assertFalse(p.send(frame("10.0.0.1", 47808, "810a0008018005ff")));
        // A datagram from a host other than the endpoint is dropped, so no frame is added.
        p.receive(hex(I_AM), "10.0.0.9", 47808);
        assertEquals(1, frames.size());
        p.receive(hex(I_AM), "10.0.0.1", 47808);
        // From the endpoint it comes back as a frame of op 3, the same op that frame() uses for
        // outgoing payloads.
        assertEquals(3, frames.get(1).op);

        // From here: an empty op-8 frame at 30 s, a send at 60 s that still succeeds, and one at
        // 70 s that fails, which the test name ties to the lease running out.
        clock.addAndGet(30_000);
        assertTrue(p.send(BacnetFrame.decode(ByteBuffer.wrap(BacnetFrame.encode(8, "0.0.0.0", 0, new byte[0])))));
        clock.addAndGet(30_000);
        assertTrue(p.send(frame("10.0.0.1", 47808, WHO_IS)));
        clock.addAndGet(10_000);
        // The failing send is expected to end the session: shutdown is called, the last frame has
        // op 7 and the last datagram goes to the endpoint.
        assertFalse(p.send(frame("10.0.0.1", 47808, WHO_IS)));
        assertTrue(shutdown);
        assertEquals(7, frames.get(frames.size() - 1).op);
        assertEquals("10.0.0.1:47808 810500060000", udp.get(udp.size() - 1));
    }

    @Test
    void lanModeBroadcastsAndAdmitsADeviceOnlyAfterItsReadPropertyReply() {
        // Port and prefix are given as BigDecimal, as in every configuration call in this class.
        BacnetLan.Config lan = BacnetLan.configuration(Map.of("mode", "direct", "bbmd", "10.77.0.1", "port", new java.math.BigDecimal(47808), "prefix", new java.math.BigDecimal(24)));
        BacnetPolicy p = new BacnetPolicy(io, "10.77.0.1", 47808, 47808, clock::get, lan);
        assertTrue(p.send(frame("10.77.0.1", 47808, WHO_IS)));
        assertEquals("10.77.0.255:47808 810b000801001008", udp.get(0));
        p.receive(hex(I_AM), "10.77.0.2", 47808);
        // The I-Am is not forwarded yet; instead the policy sends its own request back to the
        // device's address.
        assertEquals("10.77.0.2:47808 810a001101040005a90c0c020004d2194b", udp.get(1));
        assertTrue(frames.isEmpty());
        // Until that reply arrives, sends to the device are refused.
        assertFalse(p.send(frame("10.77.0.2", 47808, "810a001101040005010c0c020004d2194d")));
        // This reply differs from the accepted one below in one byte, aa instead of a9 (the value
        // the request carried at that place), and admits nothing.
        p.receive(hex("810a0017010030aa0c0c020004d2194b3ec4020004d23f"), "10.77.0.2", 47808);
        assertTrue(frames.isEmpty());
        p.receive(hex("810a0017010030a90c0c020004d2194b3ec4020004d23f"), "10.77.0.2", 47808);
        // Admission hands back an op-5 frame followed by the held I-Am payload, after which sends
        // to the device pass.
        assertEquals(5, frames.get(0).op);
        assertEquals(I_AM, HexFormat.of().formatHex(frames.get(1).payload));
        assertTrue(p.send(frame("10.77.0.2", 47808, "810a001101040005010c0c020004d2194d")));

        // Six seconds on, an I-Am from a new host with 04d2 changed to 04d3 draws no request (udp
        // stays at three entries), and that host stays refused.
        clock.addAndGet(6_000);
        p.receive(hex(I_AM.replace("04d2", "04d3")), "10.77.0.3", 47808);
        assertEquals(3, udp.size());
        assertFalse(p.send(frame("10.77.0.3", 47808, "810a001101040005010c0c020004d3194d")));
    }

    @Test
    void framesAndAddressesAreCheckedStrictly() {
        byte[] f = BacnetFrame.encode(3, "10.1.2.3", 47808, hex("810a0004"));
        BacnetFrame d = BacnetFrame.decode(ByteBuffer.wrap(f));
        assertEquals("10.1.2.3", d.ip);
        assertEquals(47808, d.port);
        // One extra trailing byte makes decode return null, so a frame must fill its buffer
        // exactly.
        assertNull(BacnetFrame.decode(ByteBuffer.wrap(java.util.Arrays.copyOf(f, f.length + 1))));
        // A changed first byte is rejected as well.
        f[0] = 'X';
        assertNull(BacnetFrame.decode(ByteBuffer.wrap(f)));
        // An address with only three parts cannot be encoded.
        assertThrows(IllegalArgumentException.class, () -> BacnetFrame.encode(3, "10.1.2", 1, new byte[0]));
        assertTrue(BacnetFrame.privateIp("172.31.0.1") && BacnetFrame.privateIp("192.168.1.1"));
        assertFalse(BacnetFrame.privateIp("172.32.0.1") || BacnetFrame.privateIp("8.8.8.8") || BacnetFrame.privateIp("010.0.0.1"));
    }

    @Test
    void lanBindingsAndInterfacesMustMatchExactlyOneSubnet() {
        java.math.BigDecimal port = new java.math.BigDecimal(47808);
        assertThrows(IllegalArgumentException.class, () -> BacnetLan.configuration(Map.of("mode", "direct", "bbmd", "10.77.0.0", "port", port, "prefix", new java.math.BigDecimal(24))));
        // A /31 prefix is refused.
        assertThrows(IllegalArgumentException.class, () -> BacnetLan.configuration(Map.of("mode", "direct", "bbmd", "10.77.0.1", "port", port, "prefix", new java.math.BigDecimal(31))));
        // The same settings are refused when the mode is bbmd instead of direct.
        assertThrows(IllegalArgumentException.class, () -> BacnetLan.configuration(Map.of("mode", "bbmd", "bbmd", "10.77.0.1", "port", port, "prefix", new java.math.BigDecimal(24))));
        assertThrows(IllegalArgumentException.class, () -> BacnetLan.configuration(Map.of("bbmd", "8.8.8.8", "port", port)));
        BacnetLan.Config c = BacnetLan.configuration(Map.of("mode", "direct", "bbmd", "10.77.0.1", "port", port, "prefix", new java.math.BigDecimal(24)));
        BacnetLan.Address own = new BacnetLan.Address("veth0", "10.77.0.1", 24);
        BacnetLan.verify(c, List.of(own, new BacnetLan.Address("eth0", "192.168.5.2", 24)));
        assertEquals(BacnetLan.MISSING, assertThrows(BacnetLan.Failure.class, () -> BacnetLan.verify(c, List.of())).getMessage());
        // The right address with a /16 instead of a /24 is reported as CHANGED.
        assertEquals(BacnetLan.CHANGED, assertThrows(BacnetLan.Failure.class, () -> BacnetLan.verify(c, List.of(new BacnetLan.Address("veth0", "10.77.0.1", 16)))).getMessage());
        assertEquals(BacnetLan.AMBIGUOUS, assertThrows(BacnetLan.Failure.class, () -> BacnetLan.verify(c, List.of(own, new BacnetLan.Address("eth1", "10.77.0.9", 16)))).getMessage());
    }
}
