/* Stand-in for the BACnet driver's network number quality. */
package javax.baja.bacnet.enums;

import javax.baja.sys.BValue;

public final class BBacnetNetworkNumberQuality extends BValue {
  /**
   * Only unknown and configured exist here; the BACnet standard also defines learned and
   * learned-configured.
   */
  public static final BBacnetNetworkNumberQuality unknown = new BBacnetNetworkNumberQuality("unknown"), configured = new BBacnetNetworkNumberQuality("configured");
  private final String name;
  private BBacnetNetworkNumberQuality(String name) { this.name = name; }
  @Override public String toString() { return name; }
}
