/*
 * Stand-in for the station framework's Property slot. Frozen properties are the static fields a
 * class declares with newProperty; their names are the field names. Dynamic ones are made by add.
 */
package javax.baja.sys;

public final class Property extends Slot {
  final BValue defaultValue;
  final boolean dynamic;
  Property(BValue defaultValue, boolean dynamic) { this.defaultValue = defaultValue; this.dynamic = dynamic; }
}
