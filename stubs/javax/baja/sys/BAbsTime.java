/* Stand-in for the station framework's absolute time: epoch milliseconds, with a null time. */
package javax.baja.sys;

import java.time.Instant;

/**
 * Holds epoch milliseconds only, without the framework's time zone.
 */
public final class BAbsTime extends BValue {
  public static final BAbsTime NULL = new BAbsTime(0L);
  private final long millis;
  private BAbsTime(long millis) { this.millis = millis; }
  public static BAbsTime make(long millis) { return new BAbsTime(millis); }
  public long getMillis() { return millis; }
  public boolean isNull() { return this == NULL; }
  @Override public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime) o).millis == millis && ((BAbsTime) o).isNull() == isNull(); }
  @Override public int hashCode() { return Long.hashCode(millis); }
  @Override public String toString() { return isNull() ? "null" : Instant.ofEpochMilli(millis).toString(); }
}
