/*
 * Stand-in for the station framework's unit database: a table of unit names. getUnit answers the
 * unit of that exact name and fails for any other.
 */
package javax.baja.units;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BValue;

public final class BUnit extends BValue {
  private static final Map<String, BUnit> UNITS = new LinkedHashMap<>();
  static {
    for (String n : new String[] {
      "celsius", "fahrenheit", "kelvin", "percent", "percent_relative_humidity", "pascal", "kilopascal", "inches_of_water",
      "bar", "psi", "watt", "kilowatt", "kilowatt_hour", "volt", "ampere", "hertz", "liters_per_second", "cubic_meters_per_hour",
      "cubic_feet_per_minute", "meters_per_second", "parts_per_million", "lux", "second", "minute", "hour" }) UNITS.put(n, new BUnit(n));
  }
  private final String name;
  private BUnit(String name) { this.name = name; }
  public static BUnit getUnit(String name) {
    BUnit u = UNITS.get(name);
    if (u == null) throw new IllegalArgumentException("Unknown unit: " + name);
    return u;
  }
  @Override public String toString() { return name; }
}
