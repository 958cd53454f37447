/* Stand-in for the station framework's Slot: a named property or action of a component. */
package javax.baja.sys;

public abstract class Slot {
  String name;
  public String getName() { return name; }
  @Override public String toString() { return name; }
}
