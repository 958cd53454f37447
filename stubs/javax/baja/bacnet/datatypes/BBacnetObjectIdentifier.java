/* Stand-in for the BACnet driver's object identifier: an object type number and an instance. */
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BValue;

public final class BBacnetObjectIdentifier extends BValue {
  private final int type, instance;
  private BBacnetObjectIdentifier(int type, int instance) { this.type = type; this.instance = instance; }
  public static BBacnetObjectIdentifier make(int type, int instance) { return new BBacnetObjectIdentifier(type, instance); }
  public int getObjectType() { return type; }
  public int getInstanceNumber() { return instance; }
  @Override public boolean equals(Object o) { return o instanceof BBacnetObjectIdentifier && ((BBacnetObjectIdentifier) o).type == type && ((BBacnetObjectIdentifier) o).instance == instance; }
  @Override public int hashCode() { return type * 31 + instance; }
  @Override public String toString() { return type + ":" + instance; }
}
