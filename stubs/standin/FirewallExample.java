/*
 * Example of WindowsFirewall's callers' part: with the netsh stand-in (Netsh) as its Runner it
 * keeps the station's inbound UDP rule: ensure twice (the rule is created, then found ready), then
 * remove twice (removed, then not present).
 *   java ... standin.FirewallExample [--baja-home /opt/niagara]
 */
package standin;

import com.valsarix.connector.util.WindowsFirewall;

import java.io.File;

public final class FirewallExample {
  public static void main(String[] args) {
    String home = Backend.options(args).getOrDefault("baja-home", "/opt/niagara");
    File station = WindowsFirewall.stationExecutable(home, null);
    Netsh netsh = new Netsh(true, true);
    System.out.println("station executable: " + station);
    System.out.println("ensure: " + WindowsFirewall.ensure(station, netsh));
    System.out.println("rules:  " + netsh.rules());
    System.out.println("ensure: " + WindowsFirewall.ensure(station, netsh));
    System.out.println("remove: " + WindowsFirewall.remove(station, netsh));
    System.out.println("remove: " + WindowsFirewall.remove(station, netsh));
  }
}
