/* Stand-in for the BACnet driver's Supervisor (bacnetAws) device; it behaves as the device base. */
package com.tridium.bacnetAws;

import javax.baja.bacnet.BBacnetDevice;

public class BBacnetAwsDevice extends BBacnetDevice {
}
