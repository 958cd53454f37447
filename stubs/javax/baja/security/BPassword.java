/* Stand-in for the station framework's password value: a secret that never shows as text. */
package javax.baja.security;

import javax.baja.sys.BValue;

public final class BPassword extends BValue {
  public static final BPassword DEFAULT = new BPassword("");
  private final String value;
  private BPassword(String value) { this.value = value == null ? "" : value; }
  public static BPassword make(String value) { return new BPassword(value); }
  public String getValue() { return value; }
  public boolean isDefault() { return value.isEmpty(); }
  @Override public String toString() { return value.isEmpty() ? "" : "********"; }
}
