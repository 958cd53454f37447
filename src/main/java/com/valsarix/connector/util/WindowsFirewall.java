/*
 * Keeps an inbound UDP allow rule in Windows Firewall for the Niagara `station.exe`, through
 * `netsh`, and reports each outcome as a status string. The rule name is derived from a hash of
 * the station path, so each install gets a stable name of its own. `ensure` first reads the
 * profile state, then checks for an existing rule and replaces it if it differs, and only then
 * adds the rule. All commands go through a `Runner`; `PROCESS` runs them as real processes, and
 * another `Runner` can supply canned output.
 */
package com.valsarix.connector.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Host-firewall policy for the active Niagara/Java host. */
public final class WindowsFirewall {
  /** Absolute host tool; do not resolve through PATH. */
  public static final String NETSH = "C:\\Windows\\System32\\netsh.exe";
  /**
   * Every rule name is this prefix followed by 12 lowercase hex characters.
   */
  static final String PREFIX = "valsaRix-Niagara-BACnet-";

  /**
   * The `Runner` returns the exit code and the combined output; status decisions depend on both.
   */
  public interface Runner { Result run(List<String> command) throws IOException; }
  public static final class Result { final int exit; final String out;
    /**
     * Null output is stored as "", so the parsers below can split it without null checks.
     */
    public Result(int exit, String out) { this.exit = exit; this.out = out == null ? "" : out; } }

  private WindowsFirewall() {}

  public static boolean windows(String osName) { return osName != null
      && osName.toLowerCase(Locale.ROOT).startsWith("windows"); }

  public static File stationExecutable(String bajaHome, String javaHome) {
    // `bajaHome` wins. Otherwise the parent of `javaHome` is used, so a `javaHome` of
    // C:\Niagara\jre gives C:\Niagara\bin\station.exe. Null is returned when both are missing or
    // empty.
    File home = bajaHome != null && !bajaHome.isEmpty() ? new File(bajaHome)
        : javaHome != null && !javaHome.isEmpty() ? new File(javaHome).getParentFile() : null;
    return home == null ? null : new File(new File(home, "bin"), "station.exe");
  }

  public static String ruleName(File station) {
    try {
      // The path is lowercased first, so paths that differ only in case map to the same rule. The
      // first 6 digest bytes become 12 hex digits, with each byte masked to 0-255 so that -1
      // prints as "ff".
      byte[] h = MessageDigest.getInstance("SHA-256")
          .digest(station.getAbsolutePath().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
      StringBuilder s = new StringBuilder(PREFIX);
      for (int i = 0; i < 6; i++) s.append(String.format("%02x", h[i] & 0xff));
      return s.toString();
    } catch (Exception ex) { throw new IllegalStateException("SHA-256 unavailable", ex); }
  }

  /**
   * Status strings start with "Not needed", "Blocked by policy", "Ready" or "Failed", and each
   * failure carries the IT help text.
   */
  public static String ensure(File station, Runner runner) {
    if (station == null) return "Failed: Niagara home not found; " + help(null);
    String name = ruleName(station), path = station.getAbsolutePath();
    try {
      Result profiles = runner.run(Arrays.asList(NETSH, "advfirewall", "show", "allprofiles"));
      // If `netsh` cannot show the profiles, the state and policy checks are skipped and the rule
      // is still attempted.
      if (profiles.exit == 0) {
        // The firewall counts as off only when some State line exists and no State line begins
        // with "ON"; one enabled profile is enough to go on.
        if (!value(profiles.out, "State").isEmpty() && !contains(profiles.out, "State", "ON")) {
          return "Not needed: Windows Firewall is off";
        }
        if (contains(profiles.out, "LocalFirewallRules", "Disable")) {
          return "Blocked by policy: Group Policy ignores local firewall rules; " + help(path);
        }
      }
      Result show = runner.run(Arrays.asList(NETSH, "advfirewall", "firewall", "show", "rule",
          "name=" + name, "verbose"));
      if (show.exit == 0) {
        if (matches(show.out, path)) return "Ready: " + name;
        // A rule under this name that points elsewhere or has other settings is deleted, whatever
        // the delete returns, and then re-added below.
        runner.run(Arrays.asList(NETSH, "advfirewall", "firewall", "delete", "rule", "name=" + name));
      }
      Result add = runner.run(Arrays.asList(NETSH, "advfirewall", "firewall", "add", "rule",
          "name=" + name, "dir=in", "action=allow", "program=" + path,
          "protocol=UDP", "remoteip=LocalSubnet", "profile=domain,private", "enable=yes"));
      if (add.exit == 0) return "Ready: created " + name;
      return "Failed: " + firstLine(add.out) + "; " + help(path);
    } catch (IOException | RuntimeException ex) {
      // Runtime exceptions from the runner are caught too, so `ensure` returns a status string in
      // every case.
      return "Failed: " + ex.getClass().getSimpleName() + "; " + help(path);
    }
  }

  public static String remove(File station, Runner runner) {
    if (station == null) return "Failed: Niagara home not found";
    String name = ruleName(station);
    try {
      Result r = runner.run(Arrays.asList(NETSH, "advfirewall", "firewall", "delete", "rule", "name=" + name));
      // Any nonzero exit from the delete is reported as "Not present", whatever caused it.
      return r.exit == 0 ? "Removed: " + name : "Not present: " + name;
    } catch (IOException | RuntimeException ex) {
      return "Failed: " + ex.getClass().getSimpleName();
    }
  }

  static boolean matches(String out, String path) {
    String program = value(out, "Program");
    if (program.isEmpty()) return true;
    return program.equalsIgnoreCase(path)
        && contains(out, "Enabled", "Yes") && contains(out, "Direction", "In")
        && contains(out, "Action", "Allow") && contains(out, "Protocol", "UDP");
  }
  static String value(String out, String key) {
    // This accepts both "Key: value" and column output such as "State        ON"; the key match
    // ignores case, and the first matching line wins.
    for (String line : out.split("\r?\n")) {
      int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(key)) return line.substring(colon + 1).trim();
      String t = line.trim();
      if (t.regionMatches(true, 0, key, 0, key.length()) && t.length() > key.length()
          && Character.isWhitespace(t.charAt(key.length()))) return t.substring(key.length()).trim();
    }
    return "";
  }
  static boolean contains(String out, String key, String expected) {
    for (String line : out.split("\r?\n")) {
      String v = value(line, key);
      // This is a case-insensitive prefix test on any line's value; with one profile "ON" and
      // another "OFF", the result is true.
      if (v.regionMatches(true, 0, expected, 0, expected.length())) return true;
    }
    return false;
  }
  private static String firstLine(String out) {
    for (String line : out.split("\r?\n")) if (!line.trim().isEmpty()) return line.trim();
    return "netsh failed";
  }
  private static String help(String path) { return "IT must allow inbound UDP to "
      + (path == null ? "<Niagara home>\\bin\\station.exe" : path)
      + " from the BACnet subnet (Domain/Private profiles)"; }

  public static final Runner PROCESS = command -> {
    // Stderr is merged into stdout, so `netsh` error text reaches `firstLine`.
    Process p = new ProcessBuilder(new ArrayList<>(command)).redirectErrorStream(true).start();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // drain all output, keep at most 64 KiB
    try (InputStream in = p.getInputStream()) { byte[] b = new byte[4096]; int n;
      // Reading runs to end of stream so the child cannot block on a full pipe. Writing stops once
      // 65536 bytes are held, though the last chunk may overrun it, up to 65535+4096 bytes.
      while ((n = in.read(b)) > 0) if (buf.size() < 65536) buf.write(b, 0, n); }
    // The 20-second wait starts only after the output has been fully drained; on timeout or
    // interrupt the process is killed, and the interrupt flag is restored.
    try { if (!p.waitFor(20, TimeUnit.SECONDS)) { p.destroyForcibly(); throw new IOException("netsh timeout"); } }
    catch (InterruptedException ex) { p.destroyForcibly(); Thread.currentThread().interrupt();
      throw new IOException("interrupted"); }
    // Output is decoded with the platform default charset.
    return new Result(p.exitValue(), new String(buf.toByteArray(), Charset.defaultCharset()));
  };
}
