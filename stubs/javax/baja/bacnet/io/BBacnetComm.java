/* Stand-in for the BACnet driver's communication layer base. */
package javax.baja.bacnet.io;

import javax.baja.sys.BComponent;

public abstract class BBacnetComm extends BComponent {
}
