/*
 * Stand-in for the BACnet driver's remote device: its identity, address, flags and points. Ping,
 * address checks, reads and COV subscriptions ask the declared field bus whether a device with
 * this instance answers at this address, and update the device's status and health from that.
 */
package javax.baja.bacnet;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.point.BBacnetPointDeviceExt;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

import standin.FieldBus;

public class BBacnetDevice extends BComponent {
  public static final Property objectId = newProperty(0, (BValue) null, null);
  public static final Property address = newProperty(0, (BValue) null, null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property useCov = newProperty(0, false, null);
  public static final Property status = newProperty(1, BStatus.ok, null);
  public static final Property lastFailCause = newProperty(1, "", null);
  public static final Property vendorId = newProperty(1, 0, null);
  public static final Property maxApduLengthAccepted = newProperty(1, 1476, null);
  public static final Property segmentationSupported = newProperty(1, 3, null);
  public static final Property disableDeviceOnCovSubscriptionFailure = newProperty(0, true, null);
  public static final Property covSubscriptions = newProperty(1, 0, null);
  public static final Property points = newProperty(0, (BValue) null, null);

  public BBacnetDevice() { set(points, new BBacnetPointDeviceExt()); }

  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier) get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v, Context cx) { set(objectId, v); }
  public BBacnetAddress getAddress() { return (BBacnetAddress) get(address); }
  public void setAddress(BBacnetAddress v) { set(address, v); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public boolean getUseCov() { return getBoolean(useCov); }
  public void setUseCov(boolean v) { setBoolean(useCov, v, null); }
  public void setDisableDeviceOnCovSubscriptionFailure(boolean v) { setBoolean(disableDeviceOnCovSubscriptionFailure, v, null); }
  public int getVendorId() { return getInt(vendorId); }
  public int getCovSubscriptions() { return getInt(covSubscriptions); }
  public BBacnetPointDeviceExt getPoints() { return (BBacnetPointDeviceExt) get(points); }
  public BStatus getStatus() { return getEnabled() ? (BStatus) get(status) : BStatus.disabled; }
  public Health getHealth() { return new Health(get(status) == BStatus.down, getString(lastFailCause)); }

  /** The ping health of a device. */
  public static final class Health {
    private final boolean down;
    private final String cause;
    Health(boolean down, String cause) { this.down = down; this.cause = cause; }
    public boolean getDown() { return down; }
    public String getLastFailCause() { return cause; }
  }

  public boolean isAddressValid() { BBacnetAddress a = getAddress(); return a != null && a.getAddressType() == 2 && a.ip() != null; }
  public void checkAddress() { ping(); }
  public void updateDeviceInfo(BBacnetObjectIdentifier oid, BBacnetAddress addr, int maxApdu, int segmentation, int vendor, Context cx) {
    setAddress(addr);
    setInt(maxApduLengthAccepted, maxApdu, cx);
    setInt(segmentationSupported, segmentation, cx);
    setInt(vendorId, vendor, cx);
  }
  public void doPing() { ping(); }
  /** Asks the field bus for this device at its address; the answer sets status and health. */
  public void ping() {
    boolean up = fieldDevice() != null;
    set(status, up ? BStatus.ok : BStatus.down);
    setString(lastFailCause, up ? "" : "No response from device " + (getObjectId() == null ? "?" : getObjectId().getInstanceNumber()) + " at " + getAddress(), null);
  }
  /** Stand-in only: the field-bus device answering at this address with this instance, or null. */
  public FieldBus.Device fieldDevice() {
    if (!getEnabled() || !isAddressValid() || getObjectId() == null) return null;
    FieldBus.Device d = FieldBus.at(getAddress().ip(), getAddress().port(), getAddress().getNetworkNumber());
    return d != null && d.instance == getObjectId().getInstanceNumber() ? d : null;
  }

  public boolean canAddCov() {
    FieldBus.Device d = fieldDevice();
    return getUseCov() && d != null && getCovSubscriptions() < d.maxCov;
  }
  /** Subscribes the proxy's object for COV at the field device; fails when the device does not answer. */
  public void subscribeCov(BBacnetProxyExt proxy) {
    FieldBus.Device d = fieldDevice();
    if (d == null) throw new IllegalStateException("No response from device for COV subscribe");
    if (proxy.isCOV()) return;
    proxy.covRequested();
    if (proxy.refresh()) {
      proxy.covConfirmed();
      setInt(covSubscriptions, getCovSubscriptions() + 1, null);
    }
  }
}
