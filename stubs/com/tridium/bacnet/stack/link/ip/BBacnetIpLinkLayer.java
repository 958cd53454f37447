/*
 * Stand-in for the BACnet driver's IP link layer: the adapter and address it binds, its UDP port
 * and its BBMD or foreign-device settings. The adapter and address choices are this machine's
 * network interfaces, read again by queryForAdapters; tags escape other characters as $XX.
 */
package com.tridium.bacnet.stack.link.ip;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Property;

public class BBacnetIpLinkLayer extends BComponent {
  private static final BEnumRange NONE = BEnumRange.make(new String[] { "none" });
  public static final Property adapter = newProperty(0, BDynamicEnum.make(0, NONE), null);
  public static final Property adapterId = newProperty(0, BDynamicEnum.make(0, NONE), null);
  public static final Property ipAddress = newProperty(0, BDynamicEnum.make(0, NONE), null);
  public static final Property udpPort = newProperty(0, "47808", null);
  public static final Property bbmdEnabled = newProperty(0, false, null);
  public static final Property registerAsForeignDevice = newProperty(0, false, null);
  public static final Property bbmdAddress = newProperty(0, "", null);
  public static final Property bbmdPort = newProperty(0, 47808, null);

  public BEnum getAdapter() { return (BEnum) get(adapter); }
  public void setAdapter(BEnum v) { set(adapter, v); }
  public BEnum getAdapterId() { return (BEnum) get(adapterId); }
  public void setAdapterId(BEnum v) { set(adapterId, v); }
  public BEnum getIpAddress() { return (BEnum) get(ipAddress); }
  public void setIpAddress(BEnum v) { set(ipAddress, v); }
  public String getUdpPort() { return getString(udpPort); }
  public void setUdpPort(String v) { setString(udpPort, v, null); }
  public boolean getBbmdEnabled() { return getBoolean(bbmdEnabled); }
  public void setBbmdEnabled(boolean v) { setBoolean(bbmdEnabled, v, null); }
  public boolean getRegisterAsForeignDevice() { return getBoolean(registerAsForeignDevice); }
  public void setRegisterAsForeignDevice(boolean v) { setBoolean(registerAsForeignDevice, v, null); }
  public String getBbmdAddress() { return getString(bbmdAddress); }
  public void setBbmdAddress(String v) { setString(bbmdAddress, v, null); }
  public void setBbmdPort(int v) { setInt(bbmdPort, v, null); }

  public void queryForAdapters() { doQueryForAdapters(); }
  /** Rebuilds the three choice ranges from the interfaces that are up; a kept choice keeps its ordinal. */
  public void doQueryForAdapters() {
    List<String[]> rows = new ArrayList<>();
    try {
      for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!n.isUp()) continue;
        for (InterfaceAddress a : n.getInterfaceAddresses())
          if (a.getAddress() instanceof Inet4Address) rows.add(new String[] { n.getName(), "if" + n.getIndex(), a.getAddress().getHostAddress() });
      }
    } catch (Exception e) { rows.clear(); }
    rows.sort((x, y) -> x[0].compareTo(y[0]));
    for (int col = 0; col < 3; col++) {
      Map<String, String> entries = new LinkedHashMap<>();
      entries.put("none", "none");
      for (String[] r : rows) entries.putIfAbsent(escape(r[col]), col == 2 ? r[2] + " (" + r[0] + ")" : r[0] + " " + r[2]);
      int[] ords = new int[entries.size()];
      for (int i = 0; i < ords.length; i++) ords[i] = i;
      BEnumRange range = BEnumRange.make(ords, entries.keySet().toArray(new String[0]), entries.values().toArray(new String[0]));
      Property p = col == 0 ? adapter : col == 1 ? adapterId : ipAddress;
      BEnum cur = (BEnum) get(p), keep = range.get(cur.getTag());
      set(p, keep != null ? keep : range.get(0));
    }
  }
  private static String escape(String s) {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) sb.append(Character.isLetterOrDigit(c) && c < 128 ? String.valueOf(c) : String.format("$%02x", (int) c));
    return Character.isDigit(sb.charAt(0)) ? "$3" + sb.substring(0, 1) + sb.substring(1) : sb.toString();
  }
}
