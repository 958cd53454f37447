/* Stand-in for the station framework's alarm extension on a point: its offnormal algorithm and alarm inhibit. */
package javax.baja.alarm.ext;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public class BAlarmSourceExt extends BComponent {
  public static final Property offnormalAlgorithm = newProperty(0, (BValue) null, null);
  public static final Property alarmInhibit = newProperty(0, new BStatusBoolean(false), null);

  public void setOffnormalAlgorithm(BComponent v) { set(offnormalAlgorithm, v); }
  public BStatusBoolean getAlarmInhibit() { return (BStatusBoolean) get(alarmInhibit); }
  public void setAlarmInhibit(BStatusBoolean v) { set(alarmInhibit, v); }
}
