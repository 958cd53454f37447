/* Stand-in for the BACnet driver's discovery result: one device that answered a Who-Is. */
package com.tridium.bacnet.job;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.BValue;

public class BDiscoveryDevice extends BValue {
  private final BBacnetObjectIdentifier objectId;
  private final BBacnetAddress address;
  private final int maxApdu, segmentation, vendorId;
  public BDiscoveryDevice(BBacnetObjectIdentifier objectId, BBacnetAddress address, int maxApdu, int segmentation, int vendorId) {
    this.objectId = objectId; this.address = address; this.maxApdu = maxApdu; this.segmentation = segmentation; this.vendorId = vendorId;
  }
  public BBacnetObjectIdentifier getObjectId() { return objectId; }
  public BBacnetAddress getAddress() { return address; }
  public int getMaxApduLengthAccepted() { return maxApdu; }
  public int getSegmentationSupported() { return segmentation; }
  public int getVendorId() { return vendorId; }
  @Override public String toString() { return "device " + objectId.getInstanceNumber() + " at " + address + " vendor " + vendorId; }
}
