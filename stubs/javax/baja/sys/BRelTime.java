/* Stand-in for the station framework's relative time: a duration in milliseconds. */
package javax.baja.sys;

public final class BRelTime extends BValue {
  private final long millis;
  private BRelTime(long millis) { this.millis = millis; }
  public static BRelTime make(long millis) { return new BRelTime(millis); }
  public long getMillis() { return millis; }
  @Override public String toString() { return millis + "ms"; }
}
