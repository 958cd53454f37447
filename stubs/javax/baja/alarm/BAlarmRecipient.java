/*
 * Stand-in for the station framework's alarm recipient: the transitions it takes and whether acks
 * are routed to it. accept passes a record whose source state's transition is among them.
 */
package javax.baja.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public abstract class BAlarmRecipient extends BComponent {
  public static final Property transitions = newProperty(0, BAlarmTransitionBits.make(BAlarmTransitionBits.toOffnormal, BAlarmTransitionBits.toOffnormal, false), null);
  public static final Property routeAcks = newProperty(0, true, null);
  private static final BAlarmTransitionBits[] BY_STATE = {
    BAlarmTransitionBits.toNormal, BAlarmTransitionBits.toOffnormal, BAlarmTransitionBits.toFault, BAlarmTransitionBits.toAlert };

  public BAlarmTransitionBits getTransitions() { return (BAlarmTransitionBits) get(transitions); }
  public void setTransitions(BAlarmTransitionBits v) { set(transitions, v); }
  public void setRouteAcks(boolean v) { setBoolean(routeAcks, v, null); }

  public boolean accept(BAlarmRecord r) {
    int s = r.getSourceState().getOrdinal();
    return s >= 0 && s < BY_STATE.length && getTransitions().includes(BY_STATE[s]);
  }
  public abstract void handleAlarm(BAlarmRecord record);
}
