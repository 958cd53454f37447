/*
 * Turns a binding map into a validated LAN configuration and checks it against the host's live
 * IPv4 interfaces. configuration is called first and throws IllegalArgumentException on bad input.
 * interfaces and verify then raise Failure, whose message is one of the code constants that code
 * recognises. In direct mode the configured address is expanded to its subnet range, so verify can
 * require exactly one interface holding that address with the same prefix. It also requires that
 * no other interface's subnet overlaps that range.
 */
package com.valsarix.connector.mesh.bacnet;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

final class BacnetLan {
  static final String UNAVAILABLE = "LanInterfacesUnavailable";
  static final String MISSING = "LanInterfaceMissing";
  static final String CHANGED = "LanSubnetChanged";
  static final String AMBIGUOUS = "LanInterfaceAmbiguous";
  static final String PORT = "LanPortUnavailable";

  static final class Failure extends IllegalStateException {
    Failure(String code) { super(code); }
    Failure(String code, Throwable cause) { super(code, cause); }
  }
  static final class Config {
    final boolean direct; final String address, broadcast; final int port, prefix, network;
    final long host, first, last;
    private Config(boolean direct, String address, int port, int prefix, int network) {
      this.direct = direct; this.address = address; this.port = port; this.prefix = prefix; this.network = network;
      host = number(address); long size = 1L << (32 - (direct ? prefix : 32));
      first = host / size * size; last = first + size - 1; broadcast = direct ? ip(last) : null;
    }
    /**
     * Returns true only for addresses strictly inside the subnet other than this host. It is
     * always false in bbmd mode.
     */
    boolean contains(String candidate) { long n = number(candidate); return direct && n > first && n < last && n != host; }
  }
  static final class Address {
    final String name, ip; final int prefix;
    Address(String name, String ip, int prefix) { this.name = name; this.ip = ip; this.prefix = prefix; }
  }
  private BacnetLan() {}

  static Config configuration(Map<String, Object> binding) {
    Object mode = binding.get("mode"); String address = BacnetJson.string(binding, "bbmd");
    Integer port = BacnetJson.integer(binding, "port");
    // Absent prefix and network keys default to 0. A key that is present but yields null is
    // rejected below.
    Integer prefix = binding.get("prefix") == null ? Integer.valueOf(0) : BacnetJson.integer(binding, "prefix");
    Integer network = binding.get("network") == null ? Integer.valueOf(0) : BacnetJson.integer(binding, "network");
    // A null mode counts as bbmd, and any other mode value is rejected.
    boolean direct = "direct".equals(mode);
    if ((mode != null && !direct && !"bbmd".equals(mode)) || !BacnetFrame.privateIp(address)
        || port == null || port < 1 || port > 65535 || prefix == null || network == null) {
      throw new IllegalArgumentException("Invalid binding");
    }
    if (!direct) {
      if (prefix != 0 || network != 0) throw new IllegalArgumentException("Invalid binding");
      return new Config(false, address, port, 0, 0);
    }
    // The prefix must be between 8 and 30, so the subnet always has at least two usable host
    // addresses.
    if (prefix < 8 || prefix > 30 || network < 0 || network > 65534) {
      throw new IllegalArgumentException("Invalid binding");
    }
    Config c = new Config(true, address, port, prefix, network);
    if (c.host == c.first || c.host == c.last || !BacnetFrame.privateIp(ip(c.first))
        || !BacnetFrame.privateIp(ip(c.last))) {
      throw new IllegalArgumentException("Invalid binding");
    }
    return c;
  }
  static List<Address> interfaces() {
    List<Address> result = new ArrayList<>();
    try {
      Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
      if (nics == null) throw new Failure(UNAVAILABLE);
      while (nics.hasMoreElements()) {
        NetworkInterface nic = nics.nextElement();
        // Only interfaces that are up and not loopback, and only their IPv4 addresses, are
        // collected.
        if (!nic.isUp() || nic.isLoopback()) continue;
        for (InterfaceAddress a : nic.getInterfaceAddresses()) {
          if (a == null || !(a.getAddress() instanceof Inet4Address)) continue;
          result.add(new Address(nic.getName(), a.getAddress().getHostAddress(), a.getNetworkPrefixLength()));
        }
      }
    } catch (SocketException | RuntimeException ex) {
      // Failure extends IllegalStateException, so it lands in this catch. It is rethrown unchanged
      // to keep its code, and every other error becomes UNAVAILABLE.
      if (ex instanceof Failure) throw (Failure) ex;
      throw new Failure(UNAVAILABLE, ex);
    }
    return result;
  }
  static void verify(Config c, List<Address> addresses) {
    if (addresses == null) throw new Failure(UNAVAILABLE);
    int matches = 0; boolean overlap = false;
    for (Address a : addresses) {
      long n = number(a.ip); if (n < 0) continue;
      if (n == c.host) {
        // A matching address with a different prefix fails at once, before the counting below.
        if (a.prefix != c.prefix) throw new Failure(CHANGED);
        matches++;
      } else {
        // Prefixes outside 0 to 32 are treated as /32. In bbmd mode the configured range is the
        // host alone, so this flags any other subnet that contains it.
        long size = 1L << (32 - (a.prefix >= 0 && a.prefix <= 32 ? a.prefix : 32));
        long first = n / size * size, last = first + size - 1;
        if (first <= c.last && last >= c.first) overlap = true;
      }
    }
    // The match count is checked before overlap, so a missing address reports MISSING even when an
    // overlap was also found.
    if (matches != 1) throw new Failure(matches == 0 ? MISSING : AMBIGUOUS);
    if (overlap) throw new Failure(AMBIGUOUS);
  }
  static boolean code(String code) {
    return UNAVAILABLE.equals(code) || MISSING.equals(code) || CHANGED.equals(code)
        || AMBIGUOUS.equals(code) || PORT.equals(code);
  }
  static long number(String ip) {
    byte[] a = BacnetFrame.ipv4(ip); if (a == null) return -1;
    long n = 0; for (byte b : a) n = (n << 8) | (b & 255); return n;
  }
  static String ip(long n) {
    return ((n >> 24) & 255) + "." + ((n >> 16) & 255) + "." + ((n >> 8) & 255) + "." + (n & 255);
  }
}
