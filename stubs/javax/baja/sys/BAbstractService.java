/*
 * Stand-in for the station framework's service base: a component with status, fault cause and
 * enabled slots whose start and stop call serviceStarted and serviceStopped. Sys.getService finds
 * it by the types getServiceTypes names.
 */
package javax.baja.sys;

import javax.baja.status.BStatus;

public abstract class BAbstractService extends BComponent {
  public static final Property status = newProperty(3, BStatus.ok, null);
  public static final Property faultCause = newProperty(3, "", null);
  public static final Property enabled = newProperty(0, true, null);

  public BStatus getStatus() { return (BStatus) get(status); }
  public void setStatus(BStatus v) { set(status, v); }
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public Type[] getServiceTypes() { return new Type[] { getType() }; }
  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}
  @Override public void started() throws Exception { serviceStarted(); }
  @Override public void stopped() throws Exception { serviceStopped(); }
}
