/* Stand-in for the station framework's boolean status value. */
package javax.baja.status;

/**
 * Immutable, unlike the framework's mutable status struct.
 */
public final class BStatusBoolean extends BStatusValue {
  private final boolean value;
  public BStatusBoolean(boolean value) { this(value, BStatus.ok); }
  public BStatusBoolean(boolean value, BStatus status) { super(status); this.value = value; }
  public boolean getBoolean() { return value; }
  @Override public String valueToString() { return Boolean.toString(value); }
}
