/* Stand-in for the BACnet driver's device address: a network number and a MAC, for BACnet/IP four address bytes and a port. */
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BValue;

public final class BBacnetAddress extends BValue {
  private final int networkNumber;
  private final byte[] mac;
  private int addressType;
  public BBacnetAddress(int networkNumber, byte[] mac) { this.networkNumber = networkNumber; this.mac = mac == null ? new byte[0] : mac.clone(); }
  public int getAddressType() { return addressType; }
  public void setAddressType(int t) { addressType = t; }
  public int getNetworkNumber() { return networkNumber; }
  /** Stand-in only: the IPv4 text of a BACnet/IP MAC, or null. */
  public String ip() { return mac.length == 6 ? (mac[0] & 255) + "." + (mac[1] & 255) + "." + (mac[2] & 255) + "." + (mac[3] & 255) : null; }
  /** Stand-in only: the UDP port of a BACnet/IP MAC, or -1. */
  public int port() { return mac.length == 6 ? ((mac[4] & 255) << 8) | (mac[5] & 255) : -1; }
  @Override public String toString() {
    String m = ip() != null ? ip() + ":" + port() : java.util.HexFormat.of().formatHex(mac);
    return networkNumber > 0 ? networkNumber + "/" + m : m;
  }
}
