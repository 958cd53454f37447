/* Stand-in for the station framework's BString value. */
package javax.baja.sys;

public final class BString extends BValue {
  private final String v;
  private BString(String v) { this.v = v == null ? "" : v; }
  public static BString make(String v) { return new BString(v); }
  public String getString() { return v; }
  @Override public boolean equals(Object o) { return o instanceof BString && ((BString) o).v.equals(v); }
  @Override public int hashCode() { return v.hashCode(); }
  @Override public String toString() { return v; }
}
