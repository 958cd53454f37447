/* Stand-in for the station framework's interface of a recipient that takes alarms for one on-call user. */
package com.tridium.alarm.user;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.user.BUser;

public interface BIUserAlarmRecipient {
  void handleAlarmForUser(BUser user, BAlarmRecord record);
}
