/* Stand-in for the BACnet driver's Supervisor (bacnetAws) network; it behaves as the network base. */
package com.tridium.bacnetAws;

import javax.baja.bacnet.BBacnetNetwork;

public class BBacnetAwsNetwork extends BBacnetNetwork {
}
