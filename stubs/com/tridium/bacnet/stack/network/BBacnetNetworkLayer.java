/* Stand-in for the BACnet driver's network layer: its IP port slot and any other ports added to it. */
package com.tridium.bacnet.stack.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public class BBacnetNetworkLayer extends BComponent {
  public static final Property ipPort = newProperty(0, (BValue) null, null);
  public BNetworkPort getIpPort() { return (BNetworkPort) get(ipPort); }
  public void setIpPort(BNetworkPort v) { set(ipPort, v); }
  public BNetworkPort[] getPorts() { return getChildren(BNetworkPort.class); }
}
