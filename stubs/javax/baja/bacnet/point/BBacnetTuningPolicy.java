/* Stand-in for the BACnet driver's tuning policy: how proxies poll, subscribe for COV and write. */
package javax.baja.bacnet.point;

import javax.baja.driver.point.BTuningPolicy;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;

public class BBacnetTuningPolicy extends BTuningPolicy {
  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
  public static final Property useCov = newProperty(0, false, null);
  public static final Property useConfirmedCov = newProperty(0, true, null);
  public static final Property covSubscriptionLifetime = newProperty(0, 15, null);
  public static final Property useCovProperty = newProperty(0, false, null);
  public static final Property useConfirmedCovProperty = newProperty(0, true, null);
  public static final Property covPropertyIncrement = newProperty(0, 1.0, null);
  public static final Property covPropertySubscriptionLifetime = newProperty(0, 15, null);
  public static final Property acceptUnsolicitedCov = newProperty(0, true, null);
  public static final Property writeOnStart = newProperty(0, true, null);
  public static final Property writeOnUp = newProperty(0, true, null);
  public static final Property writeOnEnabled = newProperty(0, true, null);
  public static final Property minWriteTime = newProperty(0, BRelTime.make(0L), null);
  public static final Property maxWriteTime = newProperty(0, BRelTime.make(0L), null);
  public static final Property staleTime = newProperty(0, BRelTime.make(0L), null);

  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v); }
  /**
   * Only useCov has a getter in this stub; the framework's tuning policy has a getter for each
   * property.
   */
  public boolean getUseCov() { return getBoolean(useCov); }
  public void setUseCov(boolean v) { setBoolean(useCov, v, null); }
  public void setUseConfirmedCov(boolean v) { setBoolean(useConfirmedCov, v, null); }
  public void setCovSubscriptionLifetime(int v) { setInt(covSubscriptionLifetime, v, null); }
  public void setUseCovProperty(boolean v) { setBoolean(useCovProperty, v, null); }
  public void setUseConfirmedCovProperty(boolean v) { setBoolean(useConfirmedCovProperty, v, null); }
  public void setCovPropertyIncrement(double v) { setDouble(covPropertyIncrement, v, null); }
  public void setCovPropertySubscriptionLifetime(int v) { setInt(covPropertySubscriptionLifetime, v, null); }
  public void setAcceptUnsolicitedCov(boolean v) { setBoolean(acceptUnsolicitedCov, v, null); }
  public void setWriteOnStart(boolean v) { setBoolean(writeOnStart, v, null); }
  public void setWriteOnUp(boolean v) { setBoolean(writeOnUp, v, null); }
  public void setWriteOnEnabled(boolean v) { setBoolean(writeOnEnabled, v, null); }
  public void setMinWriteTime(BRelTime v) { set(minWriteTime, v); }
  public void setMaxWriteTime(BRelTime v) { set(maxWriteTime, v); }
  public void setStaleTime(BRelTime v) { set(staleTime, v); }
}
