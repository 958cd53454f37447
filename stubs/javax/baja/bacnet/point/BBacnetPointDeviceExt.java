/* Stand-in for the BACnet driver's points container of one device: its child control points. */
package javax.baja.bacnet.point;

import java.util.ArrayList;
import java.util.List;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.control.BControlPoint;
import javax.baja.sys.BComponent;

public class BBacnetPointDeviceExt extends BComponent {
  /** The first point whose proxy reads this object, property and array index. */
  public BControlPoint findPoint(BBacnetObjectIdentifier oid, int propertyId, int index) {
    for (BControlPoint p : findPoints(oid)) {
      BBacnetProxyExt x = (BBacnetProxyExt) p.getProxyExt();
      if (x.getPropertyId() == propertyId && x.getPropertyArrayIndex() == index) return p;
    }
    return null;
  }
  /** Every point whose proxy reads this object. */
  public BControlPoint[] findPoints(BBacnetObjectIdentifier oid) {
    List<BControlPoint> out = new ArrayList<>();
    for (BControlPoint p : getChildren(BControlPoint.class))
      if (p.getProxyExt() instanceof BBacnetProxyExt && oid.equals(((BBacnetProxyExt) p.getProxyExt()).getObjectId())) out.add(p);
    return out.toArray(new BControlPoint[0]);
  }
}
