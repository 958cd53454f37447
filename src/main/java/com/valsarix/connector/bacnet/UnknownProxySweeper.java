/*
 * Removes owned BACnet proxy points that BacnetProxyHealth reports as object-unknown, using the
 * network resolved by SupervisorNetworkStore. Each call scans devices and points in order, removes
 * the first such point whose ord has an ownership key, then unregisters that key. Static counters
 * and a status string record what the last call did for the public readers.
 */
package com.valsarix.connector.bacnet;

import com.valsarix.connector.ownership.OwnershipRegistry;
import com.tridium.bacnetAws.BBacnetAwsNetwork;

import java.util.logging.Logger;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.point.BBacnetPointDeviceExt;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BControlPoint;

/** Drops owned BACnet proxies reported as Object Unknown. */
public final class UnknownProxySweeper
{
  private static final Logger log = Logger.getLogger("com.valsarix.connector.bacnet");

  private static String lastWalkedOrd = "";
  private static String lastWalkStatus = "";
  private static int walkAttempts = 0;
  private static int dropped = 0;

  private UnknownProxySweeper() {}

  public static String lastWalkStatus() { return lastWalkStatus; }
  public static int walkAttempts() { return walkAttempts; }
  public static int dropped() { return dropped; }

  /**
   * At most one remove per call; only slots with an ownership key are removed.
   */
  public static int walkOne(OwnershipRegistry registry)
  {
    // This counts every call, including calls that end early for lack of a registry or network.
    walkAttempts++;
    lastWalkStatus = "enter";

    if (registry == null)
    {
      lastWalkStatus = "no_registry";
      return 0;
    }

    BBacnetAwsNetwork network = SupervisorNetworkStore.resolveExisting(null);
    if (network == null)
    {
      lastWalkStatus = "no_network";
      return 0;
    }

    BBacnetDevice[] devices;
    try
    {
      devices = network.getDeviceList();
    }
    catch (Throwable t)
    {
      lastWalkStatus = "no_devices";
      return 0;
    }
    if (devices == null)
    {
      lastWalkStatus = "no_devices";
      return 0;
    }

    for (int i = 0; i < devices.length; i++)
    {
      BBacnetDevice device = devices[i];
      if (device == null) continue;
      // Devices reported down are skipped, so a proxy that looks unknown only because its device
      // is unreachable is kept.
      if (SupervisorNetworkStore.deviceIsDown(device)) continue;

      BBacnetPointDeviceExt points;
      try
      {
        points = device.getPoints();
      }
      catch (Throwable t)
      {
        continue;
      }
      if (points == null) continue;

      BControlPoint[] kids;
      try
      {
        kids = points.getChildren(BControlPoint.class);
      }
      catch (Throwable t)
      {
        continue;
      }
      if (kids == null) continue;

      for (int j = 0; j < kids.length; j++)
      {
        BControlPoint kid = kids[j];
        if (kid == null) continue;
        if (!(kid.getProxyExt() instanceof BBacnetProxyExt)) continue;
        BBacnetProxyExt proxy = (BBacnetProxyExt) kid.getProxyExt();
        if (!BacnetProxyHealth.isObjectUnknown(proxy)) continue;

        String ord = SupervisorNetworkStore.componentOrd(kid);

        String key = registry.ownershipKeyForSlotOrd(ord);
        // Points without an ownership key are never removed, which limits the sweep to points the
        // registry tracks.
        if (key == null || key.isEmpty()) continue;

        String slot = kid.getName();
        try
        {
          // The point is removed by its own name from the device's points container, which is its
          // parent.
          points.remove(slot);
        }
        catch (Throwable t)
        {
          lastWalkStatus = slot + ":remove_failed";
          log.warning("UnknownProxySweeper: remove failed slot=" + slot + " " + t.getMessage());
          // On failure the key stays registered and the call ends, so the next call reaches the
          // same point first.
          return 0;
        }

        // The key is unregistered only after removal succeeds, so a failed remove never leaves a
        // live point without its key.
        registry.unregister(key);
        dropped++;
        lastWalkedOrd = ord == null ? "" : ord;
        lastWalkStatus = slot + ":dropped:" + key;
        log.info("UnknownProxySweeper: dropped Object Unknown ownership_key=" + key
            + " slot=" + slot + " ord=" + ord);
        // Returning here limits each call to one drop. The status reads like "Temp1:dropped:"
        // followed by the ownership key.
        return 1;
      }
    }

    lastWalkStatus = "none_due";
    return 0;
  }
}
