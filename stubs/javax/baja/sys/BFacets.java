/* Stand-in for the station framework's facets: an immutable map of named values on a point or slot. */
package javax.baja.sys;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BFacets extends BValue {
  public static final BFacets NULL = new BFacets(new LinkedHashMap<>());
  private final Map<String, BObject> map;
  private BFacets(Map<String, BObject> map) { this.map = Collections.unmodifiableMap(map); }

  private static BFacets of(Object... kv) {
    Map<String, BObject> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], (BObject) kv[i + 1]);
    return new BFacets(m);
  }
  public static BFacets make(String k, BObject v) { return of(k, v); }
  public static BFacets make(String k1, BObject v1, String k2, BObject v2) { return of(k1, v1, k2, v2); }
  public static BFacets make(String k1, BObject v1, String k2, BObject v2, String k3, BObject v3) { return of(k1, v1, k2, v2, k3, v3); }
  public static BFacets makeNumeric(javax.baja.units.BUnit units, BInteger precision, BDouble min, BDouble max) {
    return of("units", units, "precision", precision, "min", min, "max", max);
  }
  public BObject get(String key) { return map.get(key); }
  @Override public boolean equals(Object o) { return o instanceof BFacets && ((BFacets) o).map.equals(map); }
  @Override public int hashCode() { return map.hashCode(); }
  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet()) sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append('=').append(e.getValue());
    return sb.toString();
  }
}
