/*
 * Stand-in for Windows' netsh as a WindowsFirewall.Runner: it keeps firewall rules in memory and
 * answers the advfirewall commands the class sends: "show allprofiles" (each profile's state and
 * whether Group Policy lets local rules apply), "firewall show rule name=N verbose", "firewall
 * delete rule name=N" and "firewall add rule name=N key=value...". Exit codes and output follow
 * what the class reads: 0 and "Ok." on success, 1 and "No rules match the specified criteria." when
 * a named rule is missing.
 */
package standin;

import com.valsarix.connector.util.WindowsFirewall;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Netsh implements WindowsFirewall.Runner {
  private final Map<String, Map<String, String>> rules = new LinkedHashMap<>();
  private final boolean firewallOn, localRulesAllowed;

  public Netsh(boolean firewallOn, boolean localRulesAllowed) { this.firewallOn = firewallOn; this.localRulesAllowed = localRulesAllowed; }

  @Override public WindowsFirewall.Result run(List<String> command) {
    List<String> a = command.subList(1, command.size());
    if (a.size() == 3 && a.get(0).equals("advfirewall") && a.get(1).equals("show") && a.get(2).equals("allprofiles")) {
      StringBuilder sb = new StringBuilder();
      for (String p : new String[] { "Domain", "Private", "Public" })
        sb.append("\r\n").append(p).append(" Profile Settings:\r\n----------------------------------------------------------------------\r\n")
          .append("State                                 ").append(firewallOn ? "ON" : "OFF").append("\r\n")
          .append("LocalFirewallRules                    ").append(localRulesAllowed ? "N/A (GPO-store only)" : "Disable").append("\r\n");
      return new WindowsFirewall.Result(0, sb.append("Ok.\r\n").toString());
    }
    if (a.size() < 4 || !a.get(0).equals("advfirewall") || !a.get(1).equals("firewall") || !a.get(3).equals("rule"))
      return new WindowsFirewall.Result(1, "The following command was not found: " + String.join(" ", a));
    Map<String, String> kv = new LinkedHashMap<>();
    for (String s : a.subList(4, a.size())) { int eq = s.indexOf('='); if (eq > 0) kv.put(s.substring(0, eq).toLowerCase(), s.substring(eq + 1)); }
    String name = kv.get("name");
    switch (a.get(2)) {
      case "show": {
        Map<String, String> r = rules.get(name);
        if (r == null) return new WindowsFirewall.Result(1, "No rules match the specified criteria.\r\n");
        return new WindowsFirewall.Result(0, "\r\nRule Name:                            " + name + "\r\n----------------------------------------------------------------------\r\n"
            + "Enabled:                              " + (r.get("enable").equalsIgnoreCase("yes") ? "Yes" : "No") + "\r\n"
            + "Direction:                            " + (r.get("dir").equalsIgnoreCase("in") ? "In" : "Out") + "\r\n"
            + "Profiles:                             " + r.get("profile") + "\r\n"
            + "RemoteIP:                             " + r.get("remoteip") + "\r\n"
            + "Protocol:                             " + r.get("protocol").toUpperCase() + "\r\n"
            + "Program:                              " + r.get("program") + "\r\n"
            + "Action:                               " + (r.get("action").equalsIgnoreCase("allow") ? "Allow" : "Block") + "\r\nOk.\r\n");
      }
      case "delete":
        return rules.remove(name) != null ? new WindowsFirewall.Result(0, "\r\nDeleted 1 rule(s).\r\nOk.\r\n")
            : new WindowsFirewall.Result(1, "No rules match the specified criteria.\r\n");
      case "add":
        for (String k : new String[] { "name", "dir", "action", "program", "protocol" })
          if (!kv.containsKey(k)) return new WindowsFirewall.Result(1, "A specified value is not valid: " + k + " is required.\r\n");
        kv.putIfAbsent("enable", "yes"); kv.putIfAbsent("profile", "any"); kv.putIfAbsent("remoteip", "any");
        rules.put(name, kv);
        return new WindowsFirewall.Result(0, "Ok.\r\n");
      default:
        return new WindowsFirewall.Result(1, "The following command was not found: " + String.join(" ", a));
    }
  }

  /** The rules it holds, name to settings. */
  public Map<String, Map<String, String>> rules() { return rules; }
}
