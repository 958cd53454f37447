/* Stand-in for the BACnet driver's proxy extension of a enum point. */
package javax.baja.bacnet.point;

public class BBacnetEnumProxyExt extends BBacnetProxyExt {
}
