/* Stand-in for the BACnet driver's protocol stack: it holds the network layer. */
package com.tridium.bacnet.stack;

import com.tridium.bacnet.stack.network.BBacnetNetworkLayer;

import javax.baja.bacnet.io.BBacnetComm;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public class BBacnetStack extends BBacnetComm {
  public static final Property network = newProperty(0, (BValue) null, null);
  public BBacnetStack() { set(network, new BBacnetNetworkLayer()); }
  public BBacnetNetworkLayer getNetwork() { return (BBacnetNetworkLayer) get(network); }
}
