/*
 * Stand-in for the station framework's Sys: the running station, its services found by type,
 * and the host facts the module reads. The station home (behind file:^) and the shared user home
 * are folders named by the system properties station.home and niagara.shared.home.
 */
package javax.baja.sys;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Sys {
  static volatile BStation station;
  private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
  private Sys() {}

  public static Type loadType(Class<?> c) { return TYPES.computeIfAbsent(c, Type::new); }
  public static BStation getStation() { return station; }

  public static BAbstractService[] getServices(Type t) {
    List<BAbstractService> out = new ArrayList<>();
    if (station != null) collect(station, t, out);
    return out.toArray(new BAbstractService[0]);
  }
  private static void collect(BComponent c, Type t, List<BAbstractService> out) {
    if (c instanceof BAbstractService) for (Type s : ((BAbstractService) c).getServiceTypes()) if (s.is(t)) { out.add((BAbstractService) c); break; }
    for (BComponent k : c.getChildComponents()) collect(k, t, out);
  }
  public static BAbstractService getService(Type t) {
    BAbstractService[] s = getServices(t);
    if (s.length == 0) throw new IllegalStateException("Service not found: " + t);
    return s[0];
  }

  public static File getStationHome() { return new File(System.getProperty("station.home", "station")).getAbsoluteFile(); }
  public static File getNiagaraSharedUserHome() { return new File(System.getProperty("niagara.shared.home", "shared")).getAbsoluteFile(); }
  public static String getHostName() {
    try { return InetAddress.getLocalHost().getHostName(); } catch (Exception e) { return "localhost"; }
  }
  /** A host id derived from the host name, stable for one machine. */
  public static String getHostId() {
    try {
      byte[] h = MessageDigest.getInstance("SHA-256").digest(getHostName().getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder("Linux-");
      for (int i = 0; i < 8; i++) sb.append(String.format("%02x", h[i] & 0xff));
      return sb.toString();
    } catch (Exception e) { return null; }
  }
  public static Object getBajaVersion() { return System.getProperty("baja.version", "4.14.0"); }
  public static String getBajaVendor() { return "station stand-in"; }
}
