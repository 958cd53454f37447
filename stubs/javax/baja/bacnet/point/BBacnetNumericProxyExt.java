/* Stand-in for the BACnet driver's proxy extension of a numeric point. */
package javax.baja.bacnet.point;

public class BBacnetNumericProxyExt extends BBacnetProxyExt {
}
