/*
 * Stand-in for the station framework's boolean schedule. Its weekly data is one text property,
 * entries separated by ";", each a day or day range and a time span, e.g.
 * "mon-fri 08:00-17:00; sat 09:00-12:00", read in the schedule's time zone. getOutput is true
 * inside an entry, else defaultOutput; text it cannot read gives a fault status.
 */
package javax.baja.schedule;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public class BBooleanSchedule extends BComponent {
  public static final Property weekly = newProperty(0, "", null);
  public static final Property timeZone = newProperty(0, "UTC", null);
  public static final Property defaultOutput = newProperty(0, false, null);
  private static final List<String> DAYS = Arrays.asList("mon", "tue", "wed", "thu", "fri", "sat", "sun");

  public BStatusValue getOutput(BAbsTime when) {
    boolean def = getBoolean(defaultOutput);
    try {
      ZonedDateTime t = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(when.getMillis()), ZoneId.of(getString(timeZone)));
      for (String entry : getString(weekly).split(";")) {
        String e = entry.trim().toLowerCase();
        if (e.isEmpty()) continue;
        String[] p = e.split("\\s+");
        if (p.length != 2) throw new IllegalArgumentException(entry);
        if (includesDay(p[0], t.getDayOfWeek()) && includesTime(p[1], t.toLocalTime())) return new BStatusBoolean(true);
      }
      return new BStatusBoolean(def);
    } catch (RuntimeException ex) {
      return new BStatusBoolean(def, BStatus.fault);
    }
  }
  private static boolean includesDay(String spec, DayOfWeek d) {
    if (spec.equals("daily")) return true;
    String[] r = spec.split("-");
    int a = DAYS.indexOf(r[0]), b = DAYS.indexOf(r.length > 1 ? r[1] : r[0]), x = d.getValue() - 1;
    if (a < 0 || b < 0 || r.length > 2) throw new IllegalArgumentException(spec);
    return a <= b ? x >= a && x <= b : x >= a || x <= b;
  }
  private static boolean includesTime(String spec, LocalTime t) {
    String[] r = spec.split("-");
    if (r.length != 2) throw new IllegalArgumentException(spec);
    LocalTime start = LocalTime.parse(r[0]);
    return !t.isBefore(start) && (r[1].equals("24:00") || t.isBefore(LocalTime.parse(r[1])));
  }
}
