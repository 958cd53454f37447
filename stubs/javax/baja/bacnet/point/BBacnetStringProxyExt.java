/* Stand-in for the BACnet driver's proxy extension of a string point. */
package javax.baja.bacnet.point;

public class BBacnetStringProxyExt extends BBacnetProxyExt {
}
