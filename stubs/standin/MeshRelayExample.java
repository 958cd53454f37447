/*
 * Example of the Mesh agent's part around BacnetPlugin: it implements the Control the agent hands
 * in (uri at the Mesh server stand-in, tlsHash the SHA-384 of that server's certificate,
 * prepareTls opening the TLS socket and handing it to acceptTlsSocket, send printing the plugin's
 * JSON), then sends probe (good and malformed nonce), open, and a second open while the session
 * runs. The relay binds this host's LAN address in direct mode, so a BACnet device stand-in must
 * answer on that LAN (stubs/mesh-example.sh makes one in a network namespace).
 *   java ... standin.MeshRelayExample [--lan 10.77.0.1/24] [--port 47808]
 */
package standin;

import com.valsarix.connector.mesh.bacnet.BacnetPlugin;
import com.valsarix.connector.mesh.bacnet.BacnetWebSocketClient;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class MeshRelayExample {
  public static void main(String[] args) throws Exception {
    Map<String, String> a = Backend.options(args);
    String[] lan = a.getOrDefault("lan", "10.77.0.1/24").split("/");
    Path keyStore = Files.createTempDirectory("mesh").resolve("mesh.p12");
    Certs.ensure(keyStore);
    SSLContext serverTls = Certs.serverContext(keyStore);
    String ticket = hex(32), trace = hex(16);
    MeshServer server = new MeshServer(serverTls, ticket, trace, "{\"bacnet\":3,\"traceid\":\"TRACE\",\"mode\":\"direct\",\"bbmd\":\"" + lan[0]
        + "\",\"port\":" + a.getOrDefault("port", "47808") + ",\"prefix\":" + lan[1] + ",\"network\":0}", System.out);
    server.start();
    while (server.getPort() == 0) Thread.sleep(20);
    byte[] pin = MessageDigest.getInstance("SHA-384").digest(certificate(keyStore));

    BacnetPlugin plugin = new BacnetPlugin(new BacnetPlugin.Control() {
      public boolean current() { return true; }
      public URI uri() { return URI.create("wss://127.0.0.1:" + server.getPort() + "/mesh/agent.ashx"); }
      public byte[] tlsHash() { return pin; }
      public void send(String json) { System.out.println("plugin -> agent: " + json); }
      public void prepareTls(BacnetWebSocketClient socket) {
        try {
          // The certificate is checked by the plugin's pin in acceptTlsSocket, not by a CA.
          SSLContext ctx = SSLContext.getInstance("TLS");
          ctx.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String t) {}
            public void checkServerTrusted(X509Certificate[] c, String t) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; } } }, new SecureRandom());
          SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", server.getPort());
          s.startHandshake();
          socket.acceptTlsSocket(s);
        } catch (Exception e) { throw new IllegalStateException(e); }
      }
    });

    String probe = "{\"action\":\"plugin\",\"plugin\":\"bmsbacnet\",\"command\":\"probe\",\"nonce\":\"%s\"}";
    System.out.println("agent: probe with a good nonce");
    plugin.command(String.format(probe, hex(32)));
    System.out.println("agent: probe with a malformed nonce (no answer expected)");
    plugin.command(String.format(probe, "XYZ"));
    String open = "{\"action\":\"plugin\",\"plugin\":\"bmsbacnet\",\"command\":\"open\",\"version\":3,\"ticket\":\"" + ticket + "\",\"traceid\":\"" + trace + "\"}";
    System.out.println("agent: open");
    plugin.command(open);
    Thread.sleep(300);
    System.out.println("agent: second open while the session runs (refused as Busy)");
    plugin.command(open);
    boolean finished = server.done.await(20, TimeUnit.SECONDS);
    Thread.sleep(500);
    plugin.close();
    server.stop(1000);
    System.out.println(finished ? "example: relay session completed" : "example: relay session did not complete");
    System.exit(finished ? 0 : 1);
  }

  private static byte[] certificate(Path keyStore) throws Exception {
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    try (java.io.InputStream in = Files.newInputStream(keyStore)) { ks.load(in, Certs.PASSWORD.toCharArray()); }
    return ks.getCertificate("server").getEncoded();
  }
  private static String hex(int bytes) {
    byte[] b = new byte[bytes];
    new SecureRandom().nextBytes(b);
    return HexFormat.of().formatHex(b);
  }
}
