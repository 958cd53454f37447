/* Stand-in for the station framework's BLong value. */
package javax.baja.sys;

public final class BLong extends BValue {
  private final long v;
  private BLong(long v) { this.v = v; }
  public static BLong make(long v) { return new BLong(v); }
  public long getLong() { return v; }
  @Override public boolean equals(Object o) { return o instanceof BLong && ((BLong) o).v == v; }
  @Override public int hashCode() { return Long.hashCode(v); }
  @Override public String toString() { return Long.toString(v); }
}
