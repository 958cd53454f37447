/* Stand-in for the station framework's status value: a value with its status. */
package javax.baja.status;

import javax.baja.sys.BValue;

public abstract class BStatusValue extends BValue {
  private final BStatus status;
  protected BStatusValue(BStatus status) { this.status = status == null ? BStatus.ok : status; }
  public BStatus getStatus() { return status; }
  public abstract String valueToString();
  @Override public String toString() { return valueToString() + " {" + status + "}"; }
}
