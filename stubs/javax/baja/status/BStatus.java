/* Stand-in for the station framework's status value: ok, fault, down, disabled or stale. */
package javax.baja.status;

import javax.baja.sys.BValue;

public final class BStatus extends BValue {
  public static final BStatus ok = new BStatus("ok"), fault = new BStatus("fault"), down = new BStatus("down"),
      disabled = new BStatus("disabled"), stale = new BStatus("stale");
  private final String name;
  private BStatus(String name) { this.name = name; }
  public boolean isValid() { return this == ok; }
  public boolean isOk() { return this == ok; }
  public boolean isDown() { return this == down; }
  public static BStatus forName(String n) {
    for (BStatus s : new BStatus[] { ok, fault, down, disabled, stale }) if (s.name.equals(n)) return s;
    throw new IllegalArgumentException("Unknown status " + n);
  }
  @Override public String toString() { return name; }
}
