/* Stand-in for the BACnet driver's discovery settings: the device instance range and the wait for answers. */
package com.tridium.bacnet.datatypes;

import javax.baja.sys.BValue;

public class BDeviceDiscoveryConfig extends BValue {
  private int low = 0, high = 4194303, waitResponseTime = 0;
  public int getDeviceLowLimit() { return low; }
  public void setDeviceLowLimit(int v) { low = v; }
  public int getDeviceHighLimit() { return high; }
  public void setDeviceHighLimit(int v) { high = v; }
  public int getWaitResponseTime() { return waitResponseTime; }
  public void setWaitResponseTime(int v) { waitResponseTime = v; }
}
