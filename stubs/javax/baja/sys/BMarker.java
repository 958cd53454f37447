/* Stand-in for the station framework's marker value, the value of a marker tag. */
package javax.baja.sys;

public final class BMarker extends BValue {
  public static final BMarker DEFAULT = new BMarker();
  private BMarker() {}
  @Override public String toString() { return "marker"; }
}
