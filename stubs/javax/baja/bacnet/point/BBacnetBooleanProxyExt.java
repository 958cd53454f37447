/* Stand-in for the BACnet driver's proxy extension of a boolean point. */
package javax.baja.bacnet.point;

public class BBacnetBooleanProxyExt extends BBacnetProxyExt {
}
