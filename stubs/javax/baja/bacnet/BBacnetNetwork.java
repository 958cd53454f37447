/*
 * Stand-in for the BACnet driver's network: its local device, communication stack, tuning policy
 * map and devices. It is ready while running with an enabled IP port that has a valid UDP port.
 * Device discovery runs as a job over the declared field bus, and while running a poll thread
 * refreshes every enabled proxy point from it every few seconds, as a driver's poll scheduler would.
 */
package javax.baja.bacnet;

import com.tridium.bacnet.datatypes.BDeviceDiscoveryConfig;
import com.tridium.bacnet.job.BDiscoveryDevice;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.network.BNetworkPort;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.export.BLocalBacnetDevice;
import javax.baja.bacnet.io.BBacnetComm;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

import standin.FieldBus;

public class BBacnetNetwork extends BComponent {
  public static final Property localDevice = newProperty(0, (BValue) null, null);
  public static final Property bacnetComm = newProperty(0, (BValue) null, null);
  public static final Property tuningPolicies = newProperty(0, (BValue) null, null);
  /** Seconds between two refreshes of the proxy points. */
  public static final Property pollSeconds = newProperty(0, 5, null);
  private ScheduledExecutorService poller;

  public BBacnetNetwork() {
    set(localDevice, new BLocalBacnetDevice());
    set(bacnetComm, new BBacnetStack());
    set(tuningPolicies, new BTuningPolicyMap());
  }
  public BLocalBacnetDevice getLocalDevice() { return (BLocalBacnetDevice) get(localDevice); }
  public BBacnetComm getBacnetComm() { return (BBacnetComm) get(bacnetComm); }
  public BTuningPolicyMap getTuningPolicies() { return (BTuningPolicyMap) get(tuningPolicies); }
  public BBacnetDevice[] getDeviceList() { return getChildren(BBacnetDevice.class); }
  public BBacnetDevice lookupDeviceById(BBacnetObjectIdentifier id) {
    for (BBacnetDevice d : getDeviceList()) if (id.equals(d.getObjectId())) return d;
    return null;
  }

  public boolean isNetworkReady() {
    if (!isRunning() || !(getBacnetComm() instanceof BBacnetStack)) return false;
    BNetworkPort p = ((BBacnetStack) getBacnetComm()).getNetwork().getIpPort();
    return p != null && p.getEnabled() && p.getFaultCause().isEmpty();
  }

  /** Runs a Who-Is over the field bus for the configured instance range; the answers are the job's BDiscoveryDevice slots. */
  public BOrd doSubmitDeviceManagerJob(BDeviceDiscoveryConfig cfg, Context cx) {
    if (!isNetworkReady()) throw new IllegalStateException("BACnet network is not ready");
    BJob job = new BJob();
    int n = 0;
    for (FieldBus.Device d : FieldBus.devices()) {
      if (d.instance < cfg.getDeviceLowLimit() || d.instance > cfg.getDeviceHighLimit()) continue;
      String[] o = d.ip.split("\\.");
      byte[] mac = { (byte) Integer.parseInt(o[0]), (byte) Integer.parseInt(o[1]), (byte) Integer.parseInt(o[2]), (byte) Integer.parseInt(o[3]), (byte) (d.port >> 8), (byte) d.port };
      BBacnetAddress a = new BBacnetAddress(d.network, mac);
      a.setAddressType(2);
      job.add("device" + (++n), new BDiscoveryDevice(BBacnetObjectIdentifier.make(8, d.instance), a, d.maxApdu, d.segmentation, d.vendor));
    }
    job.finish(BJobState.success);
    if (get("DiscoveryJob") != null) remove("DiscoveryJob");
    add("DiscoveryJob", job);
    return job.getHandleOrd();
  }

  @Override public void started() throws Exception {
    poller = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "bacnet-poll-" + getName()); t.setDaemon(true); return t; });
    long s = Math.max(1, getInt(pollSeconds));
    poller.scheduleWithFixedDelay(this::pollAll, s, s, TimeUnit.SECONDS);
  }
  @Override public void stopped() throws Exception { if (poller != null) poller.shutdownNow(); poller = null; }

  private void pollAll() {
    for (BBacnetDevice d : getDeviceList()) {
      if (!d.getEnabled()) continue;
      for (BControlPoint p : d.getPoints().getChildren(BControlPoint.class))
        if (p.getProxyExt() instanceof BBacnetProxyExt && ((BBacnetProxyExt) p.getProxyExt()).getEnabled()) ((BBacnetProxyExt) p.getProxyExt()).refresh();
    }
  }
}
