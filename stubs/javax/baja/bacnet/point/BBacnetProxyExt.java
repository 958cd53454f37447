/*
 * Stand-in for the BACnet driver's proxy extension: which object and property a point reads, its
 * tuning policy by name, and the outcome of the last read and COV subscription. A read asks the
 * device's field-bus data: an object the device lacks reads as unknown-object, a device that does
 * not answer as a timeout; a good read sets the point's out value.
 */
package javax.baja.bacnet.point;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BTuningPolicy;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

import standin.FieldBus;

public abstract class BBacnetProxyExt extends BComponent {
  public static final Property objectId = newProperty(0, (BValue) null, null);
  public static final Property propertyId = newProperty(0, 85, null);
  public static final Property propertyArrayIndex = newProperty(0, -1, null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property tuningPolicyName = newProperty(0, "defaultPolicy", null);
  public static final Property deviceFacets = newProperty(0, BFacets.NULL, null);
  public static final Property readStatus = newProperty(1, "pending", null);
  public static final Property lastReadError = newProperty(1, "", null);
  public static final Property covState = newProperty(1, "none", null);

  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier) get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v); }
  public int getPropertyId() { return getInt(propertyId); }
  public int getPropertyArrayIndex() { return getInt(propertyArrayIndex); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public String getTuningPolicyName() { return getString(tuningPolicyName); }
  public void setTuningPolicyName(String v) { setString(tuningPolicyName, v, null); }
  public void setDeviceFacets(BFacets v) { set(deviceFacets, v); }
  public String getReadStatus() { return getString(readStatus); }
  public String getLastReadError() { return getString(lastReadError); }
  public boolean isCOV() { return getString(covState).equals("live"); }
  public boolean isCOVPending() { return getString(covState).equals("pending"); }
  /** Polled: enabled, its policy does not use COV, and the last read succeeded. */
  public boolean isPolled() {
    BTuningPolicy p = getTuningPolicy();
    return getEnabled() && p instanceof BBacnetTuningPolicy && !((BBacnetTuningPolicy) p).getUseCov() && getReadStatus().equals("ok");
  }

  /** The policy of that name in the network's tuning policy map, or null. */
  public BTuningPolicy getTuningPolicy() {
    for (BComponent c = getParent(); c != null; c = c.getParent())
      if (c instanceof BBacnetNetwork) return ((BBacnetNetwork) c).getTuningPolicies().getPolicy(getTuningPolicyName());
    return null;
  }
  private BBacnetDevice device() {
    for (BComponent c = getParent(); c != null; c = c.getParent()) if (c instanceof BBacnetDevice) return (BBacnetDevice) c;
    return null;
  }

  public void subscribeCov() {
    BBacnetDevice d = device();
    if (d == null) throw new IllegalStateException("Proxy is not under a BACnet device");
    d.subscribeCov(this);
  }
  public void readUnsubscribed(Context cx) { refresh(); }

  /** Stand-in only: marks a COV subscription as sent. */
  public void covRequested() { setString(covState, "pending", null); }
  /** Stand-in only: marks a COV subscription as confirmed by the device. */
  public void covConfirmed() { setString(covState, "live", null); }
  /** Stand-in only: reads the object from the field bus; true when the read succeeded. */
  public boolean refresh() {
    BBacnetDevice d = device();
    FieldBus.Device fd = d == null ? null : d.fieldDevice();
    BBacnetObjectIdentifier oid = getObjectId();
    String error = fd == null ? "timeout: device not responding" : oid == null || !fd.has(oid.getObjectType(), oid.getInstanceNumber()) ? "unknown-object" : "";
    setString(readStatus, error.isEmpty() ? "ok" : "fault", null);
    setString(lastReadError, error, null);
    if (!error.isEmpty()) { setString(covState, "none", null); return false; }
    if (getParent() instanceof BControlPoint) ((BControlPoint) getParent()).setOut(fd.presentValue(oid.getObjectType(), oid.getInstanceNumber()) + " {ok}");
    return true;
  }
}
