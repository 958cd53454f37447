/* Stand-in for the BACnet driver's choice of link layer for a new port. */
package com.tridium.bacnet.stack.link;

import javax.baja.sys.BValue;

public final class BLinkLayerChoice extends BValue {
  public static final BLinkLayerChoice ip = new BLinkLayerChoice("ip");
  private final String name;
  private BLinkLayerChoice(String name) { this.name = name; }
  @Override public String toString() { return name; }
}
