/* Stand-in for the station framework's BBoolean value. */
package javax.baja.sys;

public final class BBoolean extends BValue {
  public static final BBoolean TRUE = new BBoolean(true), FALSE = new BBoolean(false);
  private final boolean v;
  private BBoolean(boolean v) { this.v = v; }
  public static BBoolean make(boolean v) { return v ? TRUE : FALSE; }
  public boolean getBoolean() { return v; }
  @Override public String toString() { return Boolean.toString(v); }
}
