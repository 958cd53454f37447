/* Stand-in for the BACnet driver's local device: the station's own device object; instance 0 means not yet numbered. */
package javax.baja.bacnet.export;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public class BLocalBacnetDevice extends BComponent {
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.make(8, 0), null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier) get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v); }
}
