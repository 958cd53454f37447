/*
 * Stand-in for the Mesh server's BACnet relay endpoint: a TLS WebSocket server at
 * /mesh/bmsbacnet.ashx with its own certificate (see Certs). It takes the one agent holding the
 * ticket it issued ("Authorization: BmsBacnet agent <ticket>"), sends the binding message for the
 * trace id it issued, then speaks BACnet/IP through the relay in BacnetFrame form: once the relay is
 * ready it broadcasts a Who-Is, reads the object-name of the device that the relay admits, and
 * ends the session with the close control frame. Every frame is printed.
 */
package standin;

import com.valsarix.connector.mesh.bacnet.BacnetFrame;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public final class MeshServer extends WebSocketServer {
  private final String ticket, traceId, binding;
  private final PrintStream out;
  /** Counts down when the relay acknowledges the close, or the connection ends. */
  public final CountDownLatch done = new CountDownLatch(1);

  public MeshServer(SSLContext tls, String ticket, String traceId, String binding, PrintStream out) {
    super(new InetSocketAddress("127.0.0.1", 0));
    setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
    this.ticket = ticket; this.traceId = traceId; this.binding = binding; this.out = out;
  }

  @Override public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
    if (!request.getResourceDescriptor().equals("/mesh/bmsbacnet.ashx") || !("BmsBacnet agent " + ticket).equals(request.getFieldValue("Authorization")))
      throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "unknown endpoint or ticket");
    return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
  }

  @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
    String b = binding.replace("TRACE", traceId);
    out.println("mesh: agent connected with its ticket; binding " + b);
    conn.send(b);
  }

  @Override public void onMessage(WebSocket conn, ByteBuffer bytes) {
    BacnetFrame f = BacnetFrame.decode(bytes);
    if (f == null) { out.println("mesh: undecodable frame"); return; }
    String payload = f.op == 4 || f.op == 5 ? new String(f.payload, StandardCharsets.UTF_8) : HexFormat.of().formatHex(f.payload);
    out.println("mesh <- relay op=" + f.op + " " + f.ip + ":" + f.port + " " + payload);
    if (f.op == 2) {
      // Who-Is as a distribute-broadcast to the relay's own endpoint, which it turns into a LAN broadcast.
      send(conn, 3, relayIp(), 47808, new byte[] { (byte) 0x81, 9, 0, 8, 1, 0, 0x10, 8 });
    } else if (f.op == 3 && f.payload.length > 12 && (f.payload[6] & 255) == 0x10 && f.payload[7] == 0) {
      byte[] oid = java.util.Arrays.copyOfRange(f.payload, 9, 13);
      send(conn, 3, f.ip, f.port, new byte[] { (byte) 0x81, 10, 0, 17, 1, 4, 0, 5, 1, 12, 0x0C, oid[0], oid[1], oid[2], oid[3], 0x19, 77 });
    } else if (f.op == 3 && f.payload.length > 8 && (f.payload[6] & 255) == 0x30 && f.payload[7] == 1) {
      int start = 6 + 3 + 5 + 2 + 1;
      out.println("mesh: device object-name = " + new String(f.payload, start + 3, (f.payload[start + 1] & 255) - 1, StandardCharsets.US_ASCII));
      send(conn, 6, "0.0.0.0", 0, new byte[0]);
    } else if (f.op == 7) {
      done.countDown();
    }
  }
  private String relayIp() { return binding.replaceAll(".*\"bbmd\":\"([0-9.]+)\".*", "$1"); }
  private void send(WebSocket conn, int op, String ip, int port, byte[] payload) {
    out.println("mesh -> relay op=" + op + " " + ip + ":" + port + " " + HexFormat.of().formatHex(payload));
    conn.send(BacnetFrame.encode(op, ip, port, payload));
  }

  @Override public void onMessage(WebSocket conn, String message) { out.println("mesh <- text " + message); }
  @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { out.println("mesh: connection closed " + code + " " + reason); done.countDown(); }
  @Override public void onError(WebSocket conn, Exception ex) { out.println("mesh: error " + ex); }
  @Override public void onStart() { }
}
