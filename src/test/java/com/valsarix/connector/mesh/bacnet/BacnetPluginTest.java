/*
 * Tests the BACnet mesh plugin's command handling through a Control callback that records every
 * message the plugin sends. It also tests a WebSocket client's closing behaviour against a local
 * TLS mesh server. The Control reads the URI and TLS hash from mutable fields, so a test can
 * change them between commands. Its prepareTls blocks on a latch, which holds a session mid-setup
 * so a second open can arrive while the first is busy. Malformed commands are checked by the
 * absence of any reply.
 */
package com.valsarix.connector.mesh.bacnet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Certs;
import standin.MeshServer;

class BacnetPluginTest {
    @TempDir Path dir;
    final List<String> sent = new CopyOnWriteArrayList<>();
    final CountDownLatch tlsStarted = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * 48 bytes is the length of a SHA-384 digest, the same length as the pin in the last test.
     * With it the probe reports tlsIdentity true; at 32 bytes it reports false.
     */
    byte[] hash = new byte[48];
    String uri = "wss://127.0.0.1:1/mesh/agent.ashx";
    final BacnetPlugin plugin = new BacnetPlugin(new BacnetPlugin.Control() {
        public boolean current() { return true; }
        public URI uri() { return URI.create(uri); }
        public byte[] tlsHash() { return hash; }
        public void send(String json) { sent.add(json); }
        // Signals that TLS setup began, then waits up to 5 s for release, keeping the first
        // session open until the test lets go.
        public void prepareTls(BacnetWebSocketClient socket) {
            tlsStarted.countDown();
            try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    });
    /**
     * NONCE and TICKET are 64 lowercase hex characters; TRACE is 32.
     */
    static final String NONCE = "ab".repeat(32), TICKET = "cd".repeat(32), TRACE = "ef".repeat(16);
    /**
     * Wraps the given fields in the plugin envelope addressed to bmsbacnet.
     */
    static String cmd(String rest) { return "{\"action\":\"plugin\",\"plugin\":\"bmsbacnet\"," + rest + "}"; }

    @Test
    void probeAnswersOnlyAWellFormedNonce() {
        plugin.command(cmd("\"command\":\"probe\",\"nonce\":\"" + NONCE + "\""));
        assertEquals(1, sent.size());
        assertEquals(NONCE, BacnetJson.string(BacnetJson.parse(sent.get(0)), "nonce"));
        assertEquals(Boolean.TRUE, BacnetJson.parse(sent.get(0)).get("tlsIdentity"));
        // Upper-case hex, a trailing comma that makes the JSON invalid, and another plugin name
        // each get no reply, so sent still holds one message.
        plugin.command(cmd("\"command\":\"probe\",\"nonce\":\"" + NONCE.toUpperCase() + "\""));
        plugin.command(cmd("\"command\":\"probe\",\"nonce\":\"" + NONCE + "\",}"));
        plugin.command("{\"action\":\"plugin\",\"plugin\":\"other\",\"command\":\"probe\",\"nonce\":\"" + NONCE + "\"}");
        assertEquals(1, sent.size());
        hash = new byte[32];
        plugin.command(cmd("\"command\":\"probe\",\"nonce\":\"" + NONCE + "\""));
        assertEquals(Boolean.FALSE, BacnetJson.parse(sent.get(1)).get("tlsIdentity"));
    }

    @Test
    void openStartsOneSessionAndRefusesASecondAsBusy() throws Exception {
        String open = cmd("\"command\":\"open\",\"version\":3,\"ticket\":\"" + TICKET + "\",\"traceid\":\"" + TRACE + "\"");
        // A non-integer version is dropped with no reply.
        plugin.command(open.replace("\"version\":3", "\"version\":3.5"));
        assertTrue(sent.isEmpty());
        plugin.command(open);
        assertTrue(tlsStarted.await(5, TimeUnit.SECONDS));
        // The first open is still held in prepareTls, so this one is answered Busy instead of
        // starting a second session.
        plugin.command(open);
        assertTrue(sent.stream().anyMatch(s -> s.contains("\"code\":\"Busy\"")), sent.toString());
        // Releases the held TLS step before closing, so the plugin's session work can finish.
        release.countDown();
        plugin.close();
    }

    @Test
    void anOriginThatIsNotTheAgentEndpointIsRefused() {
        // Only the scheme differs from the default wss URI. The open is refused with
        // InvalidConfiguredOriginOrIdentity.
        uri = "https://127.0.0.1/mesh/agent.ashx";
        plugin.command(cmd("\"command\":\"open\",\"version\":3,\"ticket\":\"" + TICKET + "\",\"traceid\":\"" + TRACE + "\""));
        assertTrue(sent.get(sent.size() - 1).contains("InvalidConfiguredOriginOrIdentity"), sent.toString());
    }

    @Test
    void aClosingSocketRefusesLaterWritesAndASecondClose() throws Exception {
        Path keyStore = dir.resolve("mesh.p12");
        Certs.ensure(keyStore);
        // The server expects the same ticket and trace id, and its output goes to a null stream.
        MeshServer server = new MeshServer(Certs.serverContext(keyStore), TICKET, TRACE, "{}", new PrintStream(OutputStream.nullOutputStream()));
        server.start();
        while (server.getPort() == 0) Thread.sleep(20);
        // Builds a TLS context that trusts only the generated certificate, handshakes by hand and
        // takes the SHA-384 digest of the server's leaf certificate, which is passed to the client
        // as its pin.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Certs.trustStoreOf(keyStore).toFile())) { trust.load(in, Certs.PASSWORD.toCharArray()); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", server.getPort());
        s.startHandshake();
        byte[] pin = MessageDigest.getInstance("SHA-384").digest(s.getSession().getPeerCertificates()[0].getEncoded());
        BacnetWebSocketClient socket = new BacnetWebSocketClient(URI.create("wss://127.0.0.1:" + server.getPort() + "/mesh/bmsbacnet.ashx"), TICKET, pin,
            new BacnetWebSocketClient.Listener() {
                public void opened() {}
                public void text(String value) {}
                public void binary(ByteBuffer value) {}
                public void disconnected() {}
            });
        // The already handshaken socket is handed to the client before connectBlocking.
        socket.acceptTlsSocket(s);
        assertTrue(socket.connectBlocking(5, TimeUnit.SECONDS));
        // After beginClose any write throws IllegalStateException, and a second beginClose does
        // not throw; server.done then confirms the server saw the session end.
        socket.beginClose();
        assertThrows(IllegalStateException.class, () -> socket.writeBounded(new byte[] {1}));
        socket.beginClose();
        assertTrue(server.done.await(5, TimeUnit.SECONDS));
        server.stop(1000);
    }
}
