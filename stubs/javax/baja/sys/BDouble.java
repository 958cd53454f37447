/* Stand-in for the station framework's BDouble value. */
package javax.baja.sys;

public final class BDouble extends BValue {
  private final double v;
  private BDouble(double v) { this.v = v; }
  public static BDouble make(double v) { return new BDouble(v); }
  @Override public boolean equals(Object o) { return o instanceof BDouble && Double.compare(((BDouble) o).v, v) == 0; }
  @Override public int hashCode() { return Double.hashCode(v); }
  @Override public String toString() { return Double.toString(v); }
}
