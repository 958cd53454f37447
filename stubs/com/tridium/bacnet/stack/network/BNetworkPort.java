/* Stand-in for the BACnet driver's network port: its link layer, network number and enabled flag. */
package com.tridium.bacnet.stack.network;

import com.tridium.bacnet.stack.link.BLinkLayerChoice;
import com.tridium.bacnet.stack.link.ip.BBacnetIpLinkLayer;

import javax.baja.bacnet.enums.BBacnetNetworkNumberQuality;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public class BNetworkPort extends BComponent {
  public static final Property portId = newProperty(1, 0, null);
  public static final Property networkNumber = newProperty(0, -1, null);
  public static final Property networkNumberQuality = newProperty(0, BBacnetNetworkNumberQuality.unknown, null);
  public static final Property enabled = newProperty(0, false, null);
  public static final Property link = newProperty(0, (BValue) null, null);

  public static BNetworkPort make(int id, BLinkLayerChoice choice) {
    BNetworkPort p = new BNetworkPort();
    p.setInt(portId, id, null);
    if (choice == BLinkLayerChoice.ip) p.set(link, new BBacnetIpLinkLayer());
    return p;
  }
  public int getPortId() { return getInt(portId); }
  public BComponent getLink() { return (BComponent) get(link); }
  public int getNetworkNumber() { return getInt(networkNumber); }
  public void setNetworkNumber(int v) { setInt(networkNumber, v, null); }
  public void setNetworkNumberQuality(BBacnetNetworkNumberQuality v) { set(networkNumberQuality, v); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  /** Why an enabled IP port cannot open its socket, or "". */
  public String getFaultCause() {
    if (!getEnabled() || !(getLink() instanceof BBacnetIpLinkLayer)) return "";
    String udp = ((BBacnetIpLinkLayer) getLink()).getUdpPort();
    try { int u = Integer.parseInt(udp.trim()); return u >= 1 && u <= 65535 ? "" : "Invalid UDP port " + udp; }
    catch (NumberFormatException e) { return "Invalid UDP port " + udp; }
  }
}
