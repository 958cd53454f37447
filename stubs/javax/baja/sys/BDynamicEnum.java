/*
 * Stand-in for the station framework's dynamic enum: any ordinal paired with a range. Its text is
 * the range's display name for the ordinal, or the ordinal itself when the range lacks it.
 */
package javax.baja.sys;

public final class BDynamicEnum extends BEnum {
  private final int ordinal;
  private final BEnumRange range;
  private BDynamicEnum(int ordinal, BEnumRange range) { this.ordinal = ordinal; this.range = range == null ? BEnumRange.DEFAULT : range; }
  public static BDynamicEnum make(int ordinal, BEnumRange range) { return new BDynamicEnum(ordinal, range); }
  @Override public int getOrdinal() { return ordinal; }
  @Override public String getTag() { String t = range.tagOf(ordinal); return t == null ? Integer.toString(ordinal) : t; }
  @Override public BEnumRange getRange() { return range; }
  @Override public boolean equals(Object o) { return o instanceof BDynamicEnum && ((BDynamicEnum) o).ordinal == ordinal && ((BDynamicEnum) o).range.equals(range); }
  @Override public int hashCode() { return ordinal; }
  @Override public String toString() { String d = range.displayOf(ordinal); return d == null ? Integer.toString(ordinal) : d; }
}
