/* Stand-in for the station framework's status value: ok, fault, down or disabled. */
package javax.baja.status;

import javax.baja.sys.BValue;

/**
 * Four exclusive states here, whereas the framework's status is combinable bits.
 */
public final class BStatus extends BValue {
  public static final BStatus ok = new BStatus("ok"), fault = new BStatus("fault"), down = new BStatus("down"),
      disabled = new BStatus("disabled");
  private final String name;
  private BStatus(String name) { this.name = name; }
  public boolean isValid() { return this == ok; }
  public static BStatus forName(String n) {
    for (BStatus s : new BStatus[] { ok, fault, down, disabled }) if (s.name.equals(n)) return s;
    throw new IllegalArgumentException("Unknown status " + n);
  }
  @Override public String toString() { return name; }
}
