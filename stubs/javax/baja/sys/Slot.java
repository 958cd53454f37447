/* Stand-in for the station framework's Slot: a named property or action of a component. */
package javax.baja.sys;

public abstract class Slot {
  String name;
  final int flags;
  Slot(int flags) { this.flags = flags; }
  public String getName() { return name; }
  public int getFlags() { return flags; }
  @Override public String toString() { return name; }
}
