/* Stand-in for the station framework's poll frequency: fast, normal or slow. */
package javax.baja.driver.util;

import javax.baja.sys.BValue;

public final class BPollFrequency extends BValue {
  public static final BPollFrequency fast = new BPollFrequency("fast"), normal = new BPollFrequency("normal"), slow = new BPollFrequency("slow");
  private final String name;
  private BPollFrequency(String name) { this.name = name; }
  @Override public String toString() { return name; }
}
