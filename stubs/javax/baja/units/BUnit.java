/*
 * Stand-in for the station framework's unit database: a table of unit names with their symbols.
 * getUnit answers the unit of that exact name and fails for any other.
 */
package javax.baja.units;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BValue;

public final class BUnit extends BValue {
  private static final Map<String, BUnit> UNITS = new LinkedHashMap<>();
  static {
    String[] table = {
      "celsius", "°C", "fahrenheit", "°F", "kelvin", "K", "percent", "%", "percent_relative_humidity", "%RH",
      "pascal", "Pa", "kilopascal", "kPa", "inches_of_water", "inH2O", "bar", "bar", "psi", "psi",
      "watt", "W", "kilowatt", "kW", "kilowatt_hour", "kWh", "volt", "V", "ampere", "A", "hertz", "Hz",
      "liters_per_second", "l/s", "cubic_meters_per_hour", "m³/h", "cubic_feet_per_minute", "cfm",
      "meters_per_second", "m/s", "parts_per_million", "ppm", "lux", "lx", "second", "s", "minute", "min", "hour", "h",
    };
    for (int i = 0; i < table.length; i += 2) UNITS.put(table[i], new BUnit(table[i], table[i + 1]));
  }
  private final String name, symbol;
  private BUnit(String name, String symbol) { this.name = name; this.symbol = symbol; }
  public static BUnit getUnit(String name) {
    BUnit u = UNITS.get(name);
    if (u == null) throw new IllegalArgumentException("Unknown unit: " + name);
    return u;
  }
  public String getUnitName() { return name; }
  public String getSymbol() { return symbol; }
  @Override public String toString() { return name; }
}
