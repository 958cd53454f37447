/*
 * Stand-in for the station framework's platform service. The framework version, model and host id
 * status are data set on its slots; CPU and memory figures are read from this machine.
 */
package com.tridium.platform;

import java.lang.management.ManagementFactory;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSystemPlatformService extends BAbstractService {
  public static final Type TYPE = Sys.loadType(BSystemPlatformService.class);
  public static final Property niagaraVersion = newProperty(0, "4.14.0", null);
  public static final Property model = newProperty(0, "Supervisor", null);
  public static final Property hostIdStatus = newProperty(0, "", null);

  private static com.sun.management.OperatingSystemMXBean os() {
    return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
  }
  public String getNiagaraVersion() { return getString(niagaraVersion); }
  public String getModel() { return getString(model); }
  public String getHostIdStatus() { return getString(hostIdStatus); }
  public String getHostId() { return Sys.getHostId(); }
  public String getStationName() { return Sys.getStation() == null ? null : Sys.getStation().getStationName(); }
  /** Percent of this machine's CPU in use, or -1 when unknown. */
  public int getCurrentCpuUsage() { double l = os().getCpuLoad(); return l < 0 ? -1 : (int) Math.round(l * 100); }
  public int getTotalPhysicalMemory() { return (int) (os().getTotalMemorySize() / 1024); }
  public int getFreePhysicalMemory() { return (int) (os().getFreeMemorySize() / 1024); }
}
