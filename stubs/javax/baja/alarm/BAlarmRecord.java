/*
 * Stand-in for the station framework's alarm record: plain data about one alarm transition.
 * Source states are normal, offnormal, fault and alert (ordinals 0 to 3); the alarm data map holds
 * sourceName, msgText and the like.
 */
package javax.baja.alarm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public class BAlarmRecord extends BValue {
  public static final BEnumRange SOURCE_STATES = BEnumRange.make(new String[] { "normal", "offnormal", "fault", "alert" });
  public static final BEnumRange ACK_STATES = BEnumRange.make(new String[] { "acked", "unacked", "ackPending" });
  private UUID uuid = UUID.randomUUID();
  private final Map<String, String> alarmData = new LinkedHashMap<>();
  private BAbsTime timestamp = BAbsTime.NULL, normalTime = BAbsTime.NULL;
  /**
   * Ack state starts at 1 (unacked) and has no setter here, unlike the framework's alarm record,
   * whose ack state property can be set.
   */
  private int sourceState, ackState = 1, priority = 255;
  private String alarmClass = "defaultAlarmClass";
  private BOrdList source = BOrdList.NULL;

  /** Stand-in only: an alarm record made from its data. */
  public BAlarmRecord(UUID uuid, String state, BAbsTime timestamp, BAbsTime normalTime, BOrdList source, int priority, String alarmClass, Map<String, String> data) {
    BEnum s = SOURCE_STATES.get(state);
    if (uuid != null) this.uuid = uuid;
    if (s == null) throw new IllegalArgumentException("source state must be normal, offnormal, fault or alert");
    this.sourceState = s.getOrdinal(); this.timestamp = timestamp; this.normalTime = normalTime; this.source = source;
    this.priority = priority; this.alarmClass = alarmClass; this.alarmData.putAll(data);
  }

  public UUID getUuid() { return uuid; }
  public BAbsTime getTimestamp() { return timestamp; }
  public BAbsTime getNormalTime() { return normalTime; }
  public BEnum getSourceState() { return BDynamicEnum.make(sourceState, SOURCE_STATES); }
  public BEnum getAckState() { return BDynamicEnum.make(ackState, ACK_STATES); }
  public int getPriority() { return priority; }
  public String getAlarmClass() { return alarmClass; }
  public BOrdList getSource() { return source; }
  public String getFormattedAlarmDataValue(String key, Context cx) { String v = alarmData.get(key); return v == null ? "" : v; }
  @Override public String toString() { return getSourceState() + " uuid=" + uuid + " time=" + timestamp; }
}
