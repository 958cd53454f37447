/*
 * Stand-in for a BACnet/IP field device on UDP, for the Mesh relay example. It answers a Who-Is
 * (broadcast or unicast, in its instance range) with an I-Am, and a ReadProperty of its device
 * object's object-identifier (75), object-name (77) or vendor-identifier (120) with a ComplexAck;
 * any other read gets an Error PDU. Everything it receives and sends is printed.
 *   java ... standin.BacnetDevice [--instance 1234] [--port 47808] [--name "Stand-in Device"] [--vendor 5]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Map;

public final class BacnetDevice {
  private final int instance, vendor;
  private final String name;
  private final DatagramSocket socket;

  public BacnetDevice(int instance, int port, String name, int vendor) throws Exception {
    this.instance = instance; this.name = name; this.vendor = vendor;
    socket = new DatagramSocket(null);
    socket.setReuseAddress(true);
    socket.setBroadcast(true);
    socket.bind(new InetSocketAddress(port));
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> a = Backend.options(args);
    BacnetDevice d = new BacnetDevice(Integer.parseInt(a.getOrDefault("instance", "1234")), Integer.parseInt(a.getOrDefault("port", "47808")),
        a.getOrDefault("name", "Stand-in Device"), Integer.parseInt(a.getOrDefault("vendor", "5")));
    System.out.println("device " + d.instance + " listening on UDP " + d.socket.getLocalPort());
    d.serve();
  }

  public void serve() throws Exception {
    byte[] buf = new byte[1500];
    while (true) {
      DatagramPacket p = new DatagramPacket(buf, buf.length);
      socket.receive(p);
      byte[] b = java.util.Arrays.copyOf(p.getData(), p.getLength());
      System.out.println("device <- " + p.getAddress().getHostAddress() + ":" + p.getPort() + " " + HexFormat.of().formatHex(b));
      byte[] reply = answer(b);
      if (reply != null) {
        socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
        System.out.println("device -> " + p.getAddress().getHostAddress() + ":" + p.getPort() + " " + HexFormat.of().formatHex(reply));
      }
    }
  }

  /** The reply to one BACnet/IP packet, or null. */
  byte[] answer(byte[] b) {
    if (b.length < 8 || (b[0] & 255) != 0x81 || ((b[2] & 255) << 8 | (b[3] & 255)) != b.length) return null;
    int fn = b[1] & 255, p = fn == 4 ? 10 : 4;
    if (fn != 4 && fn != 9 && fn != 10 && fn != 11) return null;
    if (b[p] != 1 || (b[p + 1] & 0x80) != 0) return null;
    int control = b[p + 1] & 255;
    p += 2;
    if ((control & 0x20) != 0) p += 3 + (b[p + 2] & 255);
    if ((control & 0x08) != 0) p += 3 + (b[p + 2] & 255);
    if ((control & 0x20) != 0) p++;
    if (p + 1 >= b.length) return null;
    int type = (b[p] & 255) >> 4;
    if (type == 1 && (b[p + 1] & 255) == 8) return whoIs(b, p + 2) ? iAm() : null;
    if (type == 0 && p + 3 < b.length && (b[p + 3] & 255) == 12) return readProperty(b, p);
    return null;
  }

  private boolean whoIs(byte[] b, int p) {
    if (p >= b.length) return true;
    long[] range = new long[2];
    for (int i = 0; i < 2; i++) {
      int len = b[p] & 7;
      long v = 0;
      for (int k = 0; k < len; k++) v = v << 8 | (b[p + 1 + k] & 255);
      range[i] = v;
      p += 1 + len;
    }
    return instance >= range[0] && instance <= range[1];
  }

  /**
   * Unlike a BACnet device, which keeps its instance number within 22 bits (0 to 4194303), this
   * stub does not check the instance and ORs it in as given.
   */
  private byte[] objectId() { int v = 8 << 22 | instance; return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v }; }

  private byte[] iAm() {
    ByteArrayOutputStream a = new ByteArrayOutputStream();
    a.writeBytes(new byte[] { 1, 0, 0x10, 0x00, (byte) 0xC4 });
    a.writeBytes(objectId());
    a.writeBytes(new byte[] { 0x22, 0x05, (byte) 0xC4, (byte) 0x91, 0x03, 0x21, (byte) vendor });
    return bvlc(a.toByteArray());
  }

  private byte[] readProperty(byte[] b, int p) {
    int invoke = b[p + 2] & 255, q = p + 4;
    if (q + 6 >= b.length || (b[q] & 255) != 0x0C || (b[q + 5] & 255) != 0x19) return null;
    byte[] oid = java.util.Arrays.copyOfRange(b, q + 1, q + 5);
    int prop = b[q + 6] & 255;
    ByteArrayOutputStream a = new ByteArrayOutputStream();
    a.writeBytes(new byte[] { 1, 0 });
    // A real BACnet device object also answers its other required properties, such as object-type
    // and system-status, but this stub answers only the three named here and turns down any other
    // read with an error.
    byte[] value = !java.util.Arrays.equals(oid, objectId()) ? null
        : prop == 75 ? concat(new byte[] { (byte) 0xC4 }, objectId())
        : prop == 77 ? characterString(name)
        : prop == 120 ? new byte[] { 0x21, (byte) vendor } : null;
    if (value == null) {
      a.writeBytes(new byte[] { 0x50, (byte) invoke, 12, (byte) 0x91, 1, (byte) 0x91, 31 });
    } else {
      a.writeBytes(new byte[] { 0x30, (byte) invoke, 12, 0x0C });
      a.writeBytes(oid);
      a.writeBytes(new byte[] { 0x19, (byte) prop, 0x3E });
      a.writeBytes(value);
      a.write(0x3F);
    }
    return bvlc(a.toByteArray());
  }

  private static byte[] characterString(String s) {
    byte[] t = s.getBytes(StandardCharsets.US_ASCII);
    return concat(new byte[] { 0x75, (byte) (t.length + 1), 0 }, t);
  }
  private static byte[] concat(byte[] a, byte[] b) { byte[] r = java.util.Arrays.copyOf(a, a.length + b.length); System.arraycopy(b, 0, r, a.length, b.length); return r; }
  private static byte[] bvlc(byte[] npdu) { return concat(new byte[] { (byte) 0x81, 10, (byte) ((npdu.length + 4) >> 8), (byte) (npdu.length + 4) }, npdu); }
}
