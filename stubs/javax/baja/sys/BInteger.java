/* Stand-in for the station framework's BInteger value. */
package javax.baja.sys;

public final class BInteger extends BValue {
  private final int v;
  private BInteger(int v) { this.v = v; }
  public static BInteger make(int v) { return new BInteger(v); }
  public int getInt() { return v; }
  @Override public boolean equals(Object o) { return o instanceof BInteger && ((BInteger) o).v == v; }
  @Override public int hashCode() { return v; }
  @Override public String toString() { return Integer.toString(v); }
}
