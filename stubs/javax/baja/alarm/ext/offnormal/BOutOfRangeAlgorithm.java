/* Stand-in for the station framework's out-of-range offnormal algorithm: its high and low limits. */
package javax.baja.alarm.ext.offnormal;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public class BOutOfRangeAlgorithm extends BComponent {
  public static final Property highLimit = newProperty(0, 100.0, null);
  public static final Property lowLimit = newProperty(0, 0.0, null);
  public void setHighLimit(double v) { setDouble(highLimit, v, null); }
  public void setLowLimit(double v) { setDouble(lowLimit, v, null); }
}
