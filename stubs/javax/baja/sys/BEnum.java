/* Stand-in for the station framework's enum value: an ordinal with a tag, inside a range. */
package javax.baja.sys;

public abstract class BEnum extends BValue {
  public abstract int getOrdinal();
  public abstract String getTag();
  public abstract BEnumRange getRange();
}
