/*
 * Builds and parses the connector's binary frame: an 8-byte ASCII magic, one op byte, four IPv4
 * address bytes, a big-endian port, a big-endian payload length and the payload. encode validates
 * its inputs and throws, while decode returns null on any mismatch, so callers must null-check
 * decoded frames. The package-private helpers assemble and read raw BACnet/IP bytes: a BVLC
 * header, big-endian 16-bit fields and 6-byte address-plus-port endpoints.
 */
package com.valsarix.connector.mesh.bacnet;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Connector frame: magic, op, IPv4 endpoint and a length-prefixed payload. */
public final class BacnetFrame {
  public static final int VERSION = 3;
  public static final int MAX_PAYLOAD = 8192;
  /**
   * The header is 8 magic + 1 op + 4 address + 2 port + 2 length = 17 bytes.
   */
  public static final int HEADER_SIZE = 17;
  private static final byte[] MAGIC = "BMSBAC03".getBytes(StandardCharsets.US_ASCII);
  public final int op;
  public final String ip;
  public final int port;
  public final byte[] payload;

  private BacnetFrame(int op, String ip, int port, byte[] payload) {
    this.op = op;
    this.ip = ip;
    this.port = port;
    this.payload = payload;
  }

  public static BacnetFrame decode(ByteBuffer input) {
    // Slicing lets the reads advance a separate position, so the caller's buffer position is left
    // unchanged.
    ByteBuffer b = input.slice();
    // The size bounds are checked before any read, so the fixed header reads below cannot run past
    // the end.
    if (b.remaining() < HEADER_SIZE || b.remaining() > HEADER_SIZE + MAX_PAYLOAD) return null;
    for (byte m : MAGIC) if (b.get() != m) return null;
    int op = b.get() & 255;
    String ip = (b.get() & 255) + "." + (b.get() & 255) + "." + (b.get() & 255) + "." + (b.get() & 255);
    int port = b.getShort() & 65535;
    int length = b.getShort() & 65535;
    // The declared length must match the remaining bytes exactly, so trailing data is rejected.
    if (b.remaining() != length) return null;
    byte[] payload = new byte[length];
    b.get(payload);
    return new BacnetFrame(op, ip, port, payload);
  }

  public static byte[] encode(int op, String ip, int port, byte[] payload) {
    byte[] address = ipv4(ip);
    if (address == null || port < 0 || port > 65535 || payload.length > MAX_PAYLOAD) {
      throw new IllegalArgumentException("Invalid BACnet frame");
    }
    return ByteBuffer.allocate(HEADER_SIZE + payload.length)
        .put(MAGIC).put((byte) op).put(address).putShort((short) port)
        .putShort((short) payload.length).put(payload).array();
  }

  /**
   * Matches a bare control frame with the given op, a zero address, port 0 and an empty payload.
   */
  public boolean control(int expectedOp) {
    return op == expectedOp && "0.0.0.0".equals(ip) && port == 0 && payload.length == 0;
  }

  public static byte[] ipv4(String ip) {
    if (ip == null) return null;
    // The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts and then fails
    // the digit check.
    String[] parts = ip.split("\\.", -1);
    if (parts.length != 4) return null;
    byte[] address = new byte[4];
    for (int i = 0; i < 4; i++) {
      // The pattern rejects empty parts, signs and leading zeros such as "010", and allows at most
      // three digits.
      if (!parts[i].matches("0|[1-9][0-9]{0,2}")) return null;
      int v = Integer.parseInt(parts[i]);
      if (v > 255) return null;
      address[i] = (byte) v;
    }
    return address;
  }

  public static boolean privateIp(String ip) {
    byte[] a = ipv4(ip);
    if (a == null) return false;
    int first = a[0] & 255;
    int second = a[1] & 255;
    return first == 10 || first == 172 && second >= 16 && second <= 31 || first == 192 && second == 168;
  }

  static int u16(byte[] b, int p) { return ((b[p] & 255) << 8) | (b[p + 1] & 255); }
  static String endpoint(String ip, int port) { return ip + ":" + port; }
  static String endpoint(byte[] b, int p) {
    // Reads six bytes starting at p: four address octets, then a big-endian port at p+4.
    return (b[p] & 255) + "." + (b[p + 1] & 255) + "." + (b[p + 2] & 255) + "." + (b[p + 3] & 255) + ":" + u16(b, p + 4);
  }
  static byte[] bvlc(int fn, byte[] body) {
    byte[] b = new byte[body.length + 4];
    // 0x81 marks a BACnet/IP BVLC header. Bytes 2 and 3 hold the total length in big-endian order,
    // counting these 4 header bytes.
    b[0] = (byte) 0x81;
    b[1] = (byte) fn;
    b[2] = (byte) (b.length >> 8);
    b[3] = (byte) b.length;
    System.arraycopy(body, 0, b, 4, body.length);
    return b;
  }
  static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
    return b;
  }
  static byte[] concat(byte[]... parts) {
    int size = 0;
    for (byte[] p : parts) size += p.length;
    byte[] result = new byte[size];
    int offset = 0;
    for (byte[] p : parts) {
      System.arraycopy(p, 0, result, offset, p.length);
      offset += p.length;
    }
    return result;
  }
}
