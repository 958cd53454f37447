/*
 * Opens a WebSocket that authenticates with a ticket header and pins the server's leaf certificate
 * by its SHA-384 hash. acceptTlsSocket must succeed before connect, which otherwise throws. Writes
 * and close frames are refused once the library's outgoing queue would exceed fixed limits, and
 * all socket events are passed to a Listener.
 */
package com.valsarix.connector.mesh.bacnet;

import java.net.URI;
import java.security.MessageDigest;
import java.util.Collections;

import javax.net.ssl.SSLSocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;

public final class BacnetWebSocketClient extends WebSocketClient {
    interface Listener { void opened(); void text(String value); void binary(java.nio.ByteBuffer value); void disconnected(); }
    private final byte[] controlHash;
    private final Listener listener;
    private boolean tlsVerified;

    BacnetWebSocketClient(URI uri, String ticket, byte[] controlHash, Listener listener) {
        // Frames are capped at 8192 + 17 bytes, only the empty subprotocol is offered, and the
        // connect timeout is 10000.
        super(uri, new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("")),
                BacnetFrame.MAX_PAYLOAD + BacnetFrame.HEADER_SIZE), Collections.singletonMap("Authorization", "BmsBacnet agent " + ticket),
                10000);
        if (controlHash == null || controlHash.length != 48) throw new IllegalArgumentException("Missing control TLS identity");
        this.controlHash = controlHash.clone(); this.listener = listener;
        // A value of 0 turns off the library's lost-connection ping checks.
        setConnectionLostTimeout(0);
    }

    public void acceptTlsSocket(SSLSocket socket) throws Exception {
        try {
            // Only the first peer certificate is hashed. On any failure the socket is closed and
            // the exception is rethrown, so tlsVerified stays false.
            var actual = MessageDigest.getInstance("SHA-384").digest(socket.getSession().getPeerCertificates()[0].getEncoded());
            if (!MessageDigest.isEqual(controlHash, actual)) throw new SecurityException("BACnet TLS identity mismatch");
            setSocket(socket); tlsVerified = true;
        } catch (Exception e) { socket.close(); throw e; }
    }

    @Override public void connect() { if (!tlsVerified) throw new SecurityException("BACnet TLS identity unavailable"); super.connect(); }

    synchronized void writeBounded(byte[] bytes) {
        if (!isOpen()) throw new IllegalStateException("BACnet transport closed");
        var queue = ((org.java_websocket.WebSocketImpl) getConnection()).outQueue;
        // The queue check runs before send, so an oversized message is never queued. Eight bytes
        // are added per message.
        checkQueue(queue, bytes.length + 8);
        send(bytes);
    }

    static void checkQueue(Iterable<java.nio.ByteBuffer> queue, int nextBytes) {
        int frames = 0, bytes = nextBytes;
        for (var b : queue) { frames++; bytes += b.remaining(); }
        // With 255 frames queued, the next write still passes the frame limit, but the queued
        // bytes plus the new ones may not exceed 262,144.
        if (frames >= 256 || bytes > 262_144) throw new IllegalStateException("BACnet data queue overflow");
    }

    synchronized void beginClose() {
        if (!isOpen()) return;
        var close = new org.java_websocket.framing.CloseFrame();
        close.setCode(org.java_websocket.framing.CloseFrame.NORMAL);
        close.setReason("BACnet endpoint closed");
        // The close frame is subject to the same queue limits as data. It is sent through the
        // close handshake, so the connection is closing from here on and later writes are refused.
        checkQueue(((org.java_websocket.WebSocketImpl) getConnection()).outQueue,
                close.getPayloadData().remaining() + 8);
        close(close.getCloseCode(), close.getMessage());
    }

    @Override public void onOpen(ServerHandshake handshake) { listener.opened(); }
    @Override public void onMessage(String value) { listener.text(value); }
    @Override public void onMessage(java.nio.ByteBuffer bytes) { listener.binary(bytes); }
    /**
     * Both a close and an error end in disconnected, so the listener may be told more than once.
     */
    @Override public void onClose(int code, String reason, boolean remote) { listener.disconnected(); }
    @Override public void onError(Exception exception) { listener.disconnected(); }
}
