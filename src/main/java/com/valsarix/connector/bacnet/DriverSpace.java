/*
 * Builds the slot path and ord of the owned BACnet network under /Drivers and decides whether a
 * slot ord lies inside it. A path passes when it is the default network or anything below it, or
 * the network recorded in the ownership registry under NETWORK_OWNERSHIP_KEY or anything below it.
 * assertAllowed turns a refusal into a SecurityException.
 */
package com.valsarix.connector.bacnet;

import com.valsarix.connector.jobs.handlers.SyncDeviceHandler;
import com.valsarix.connector.ownership.OwnedEntry;
import com.valsarix.connector.ownership.OwnershipRegistry;
import com.valsarix.connector.util.OrdUtil;

public final class DriverSpace
{
  public static final String DRIVERS = "/Drivers";

  /** Default owned Supervisor network slot. */
  public static final String DEFAULT_NETWORK_SLOT = "ValsarixBacnetAws";

  public static final String NETWORK_OWNERSHIP_KEY = "bacnet_network:default";

  private DriverSpace() {}

  public static String networkPath(String networkSlot)
  {
    // Null or blank falls back to the default slot; a non-blank slot is passed on untrimmed.
    String slot = networkSlot == null || networkSlot.trim().isEmpty()
        ? DEFAULT_NETWORK_SLOT : networkSlot;
    return DRIVERS + "/" + SyncDeviceHandler.toSlotName(slot);
  }

  public static String networkOrd(String networkSlot)
  {
    return "station:|slot:" + networkPath(networkSlot);
  }

  public static boolean isAllowed(String slotOrd, OwnershipRegistry registry)
  {
    String norm = OrdUtil.normalizeSlotPath(slotOrd);
    // Anything outside /Drivers/ is rejected first, wherever the registry entry points.
    if (norm.isEmpty() || !norm.startsWith(DRIVERS + "/")) return false;

    // The default network path is always allowed.
    if (norm.equals(networkPath(DEFAULT_NETWORK_SLOT))
        || norm.startsWith(networkPath(DEFAULT_NETWORK_SLOT) + "/"))
    {
      return true;
    }

    if (registry == null) return false;
    OwnedEntry net = registry.get(NETWORK_OWNERSHIP_KEY);
    if (net == null || net.slotOrd == null) return false;
    String netPath = OrdUtil.normalizeSlotPath(net.slotOrd);
    // Appending "/" before startsWith keeps /Drivers/NetA from admitting /Drivers/NetAB.
    return norm.equals(netPath) || norm.startsWith(netPath + "/");
  }

  public static void assertAllowed(String slotOrd, OwnershipRegistry registry)
  {
    if (!isAllowed(slotOrd, registry))
    {
      throw new SecurityException("DRIVER SPACE VIOLATION: '" + slotOrd
          + "' is not under the owned Supervisor BACnet/AWS network.");
    }
  }
}
