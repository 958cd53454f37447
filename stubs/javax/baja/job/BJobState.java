/* Stand-in for the station framework's job state. */
package javax.baja.job;

import javax.baja.sys.BValue;

public final class BJobState extends BValue {
  /**
   * This stub defines only the running and success states; the framework's job state also has
   * others, such as failed and canceled.
   */
  public static final BJobState running = new BJobState("running"), success = new BJobState("success");
  private final String name;
  private BJobState(String name) { this.name = name; }
  @Override public String toString() { return name; }
}
