/*
 * Stand-in for the station host: it builds a station from a boot script, starts it, then takes the
 * same commands on standard input. Settings: -Dstation.home (the folder behind file:^) and
 * -Dniagara.shared.home. Commands, one a line ("#" starts a comment):
 *   station <name>                       names the station (first line of a boot script)
 *   add <parent> <name> <Type> [p=v ...] adds a component; Type is a class name, simple or full
 *   set <path> <property> <value>        sets a property from text
 *   fieldbus <file.json>                 declares the BACnet field bus (see standin.FieldBus)
 *   show <path>                          prints a component's slots and tags
 *   invoke <path> <action> [argument]    invokes an action
 *   stop <path> | start <path>           stops or starts a component (a service: serviceStopped/Started)
 *   alarm <recipient> <state> [k=v ...]  routes an alarm record to a recipient (see Alarms below)
 *   sleep <seconds> | quit
 * Paths are slot paths such as /Services/EdgeConnector, or any ord.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.tag.Tag;
import javax.baja.user.BUser;

public final class StationLauncher {
  private static final String[] PACKAGES = {
    "javax.baja.util", "javax.baja.user", "javax.baja.schedule", "javax.baja.web", "javax.baja.control",
    "com.tridium.platform", "com.tridium.bacnetAws", "com.valsarix.connector", "com.valsarix.connector.alarm",
    "com.valsarix.connector.view" };
  private final PrintStream out;
  private BStation station;
  private Path base = Paths.get(".");

  public StationLauncher(PrintStream out) { this.out = out; }

  public static void main(String[] args) throws Exception {
    System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %3$s: %5$s%6$s%n");
    if (args.length != 1) { System.err.println("usage: StationLauncher <boot-script>"); System.exit(2); }
    StationLauncher l = new StationLauncher(System.out);
    l.boot(Paths.get(args[0]));
    System.out.println("station " + l.station.getStationName() + " started; home " + javax.baja.sys.Sys.getStationHome());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().equals("quit")) break;
      l.execute(line);
    }
    l.station.stopStation();
    System.exit(0);
  }

  /** Builds the station from a boot script and starts it. */
  public BStation boot(Path script) throws IOException {
    base = script.toAbsolutePath().getParent();
    for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) if (!execute(line)) throw new IllegalArgumentException("boot script failed at: " + line);
    return start();
  }
  /** Builds the station from script text (relative files from the working folder) and starts it. */
  public BStation bootText(String script) {
    for (String line : script.split("\n")) if (!execute(line)) throw new IllegalArgumentException("boot script failed at: " + line);
    return start();
  }
  private BStation start() {
    station().startStation();
    return station;
  }
  public BStation station() { if (station == null) station = new BStation("station"); return station; }

  /** Runs one command line; false when it failed (the reason is printed). */
  public boolean execute(String line) {
    String l = line.trim();
    if (l.isEmpty() || l.startsWith("#")) return true;
    String[] w = l.split("\\s+");
    try {
      switch (w[0]) {
        case "station": if (station != null) throw new IllegalStateException("station already made"); station = new BStation(w[1]); break;
        case "add": add(w); break;
        case "set": set(resolve(w[1]), w[2], l.split("\\s+", 4).length > 3 ? l.split("\\s+", 4)[3] : ""); out.println("ok"); break;
        case "fieldbus": FieldBus.load(base.resolve(w[1])); out.println("field bus: " + FieldBus.devices().size() + " devices"); break;
        case "show": show(resolve(w[1])); break;
        case "invoke": invoke(resolve(w[1]), w[2], l.split("\\s+", 4).length > 3 ? l.split("\\s+", 4)[3] : null); break;
        case "stop": resolve(w[1]).stop(); out.println("stopped " + w[1]); break;
        case "start": resolve(w[1]).start(); out.println("started " + w[1]); break;
        case "alarm": alarm(w); break;
        case "sleep": Thread.sleep((long) (Double.parseDouble(w[1]) * 1000)); break;
        default: throw new IllegalArgumentException("unknown command " + w[0]);
      }
      return true;
    } catch (Exception e) {
      out.println("error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
      return false;
    }
  }

  public BComponent resolve(String path) {
    if (path.equals("/")) return station();
    BObject o = BOrd.make(path.startsWith("/") ? "slot:" + path : path).get(station());
    if (!(o instanceof BComponent)) throw new IllegalArgumentException(path + " is not a component");
    return (BComponent) o;
  }

  private void add(String[] w) throws Exception {
    BComponent parent = w[1].equals("/") ? station() : resolve(w[1]);
    BComponent c = (BComponent) typeClass(w[3]).getDeclaredConstructor().newInstance();
    for (int i = 4; i < w.length; i++) {
      int eq = w[i].indexOf('=');
      set(c, w[i].substring(0, eq), w[i].substring(eq + 1));
    }
    parent.add(w[2], c);
  }
  private static Class<?> typeClass(String name) throws ClassNotFoundException {
    if (name.contains(".")) return Class.forName(name);
    for (String p : PACKAGES) for (String n : new String[] { name, "B" + name }) {
      try { return Class.forName(p + "." + n); } catch (ClassNotFoundException ignored) { }
    }
    throw new ClassNotFoundException(name);
  }

  /** Sets a property from text, parsed after the kind of value it holds now. */
  public static void set(BComponent c, String name, String text) {
    Property p = c.getProperty(name);
    if (p == null) throw new IllegalArgumentException("no property " + name + " on " + c.getType());
    c.set(p, parse(c.get(p), text));
  }
  static BValue parse(BValue cur, String t) {
    if (cur instanceof BString || cur == null) return BString.make(t);
    if (cur instanceof BInteger) return BInteger.make(Integer.parseInt(t));
    if (cur instanceof BLong) return BLong.make(Long.parseLong(t));
    if (cur instanceof BDouble) return BDouble.make(Double.parseDouble(t));
    if (cur instanceof BBoolean) return BBoolean.make(Boolean.parseBoolean(t));
    if (cur instanceof BPassword) return BPassword.make(t);
    if (cur instanceof BOrd) return BOrd.make(t);
    if (cur instanceof BOrdList) return BOrdList.make(t);
    if (cur instanceof BStatus) return BStatus.forName(t);
    if (cur instanceof BAbsTime) return t.equals("null") ? BAbsTime.NULL : BAbsTime.make(Instant.parse(t).toEpochMilli());
    if (cur instanceof BEnum) {
      BEnum e = ((BEnum) cur).getRange().get(t);
      return e != null ? e : ((BEnum) cur).getRange().get(Integer.parseInt(t));
    }
    throw new IllegalArgumentException("cannot set a " + cur.getType() + " from text");
  }

  private void show(BComponent c) {
    out.println(c.getSlotPath() + " (" + c.getType() + ")");
    for (SlotCursor s = c.getSlots(); s.next(); ) {
      Slot slot = s.get();
      if (slot instanceof Action) { out.println("  " + slot.getName() + "()"); continue; }
      BValue v = c.get((Property) slot);
      out.println("  " + slot.getName() + (v instanceof BComponent ? " -> " + v.getType() : " = " + v));
    }
    for (Tag t : c.tags()) out.println("  tag " + t);
  }

  private void invoke(BComponent c, String action, String arg) {
    Slot s = c.getSlot(action);
    if (!(s instanceof Action)) throw new IllegalArgumentException("no action " + action);
    BValue r = c.invoke((Action) s, arg == null ? null : BString.make(arg), null);
    out.println("invoked " + action + (r == null ? "" : ": " + r));
  }

  /**
   * alarm <recipient> <normal|offnormal|fault|alert> [source=Name] [msg=Text_with_underscores] [priority=N]
   * [class=AlarmClass] [time=ISO] [normalTime=ISO] [uuid=U] [user=/path/to/user]: the station's alarm
   * service part, handing the record to the recipient directly, or for one on-call user. The same
   * uuid and time route the same alarm again.
   */
  private void alarm(String[] w) {
    Map<String, String> kv = new LinkedHashMap<>();
    for (String a : Arrays.copyOfRange(w, 3, w.length)) { int eq = a.indexOf('='); kv.put(a.substring(0, eq), a.substring(eq + 1).replace('_', ' ')); }
    BAbsTime time = BAbsTime.make(kv.containsKey("time") ? Instant.parse(kv.get("time")).toEpochMilli() : System.currentTimeMillis());
    BAbsTime normal = kv.containsKey("normalTime") ? BAbsTime.make(Instant.parse(kv.get("normalTime")).toEpochMilli()) : w[2].equals("normal") ? time : BAbsTime.NULL;
    Map<String, String> data = new LinkedHashMap<>();
    data.put("sourceName", kv.getOrDefault("source", ""));
    data.put("msgText", kv.getOrDefault("msg", ""));
    BAlarmRecord r = new BAlarmRecord(kv.containsKey("uuid") ? java.util.UUID.fromString(kv.get("uuid")) : null, w[2], time, normal, BOrdList.make(kv.getOrDefault("sourceOrd", "station:|slot:/")),
        Integer.parseInt(kv.getOrDefault("priority", "255")), kv.getOrDefault("class", "defaultAlarmClass"), data);
    BComponent recipient = resolve(w[1]);
    if (kv.containsKey("user")) ((com.tridium.alarm.user.BIUserAlarmRecipient) recipient).handleAlarmForUser((BUser) resolve(kv.get("user")), r);
    else ((javax.baja.alarm.BAlarmRecipient) recipient).handleAlarm(r);
    out.println("routed " + r);
  }
}
