/*
 * Holds one user's alarm notification choices: a mode of none or hours for email and for SMS, and
 * for each channel an ORD to a BooleanSchedule that defines the permitted hours. allows decides
 * whether a channel may notify at a given time by resolving that ORD through local and evaluating
 * the schedule, and it throws on any misconfiguration. find returns the single profile among a
 * user's direct children, which the delivery service uses to avoid adding a second one.
 */
package com.valsarix.connector.alarm;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * Per-user alarm notification settings.
 */
/*- alarm notification profile class: 

 <p>
 User alarm notification settings */
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
@NiagaraType
@NiagaraProperties({
  // Both modes default to ordinal 0, none, so the hours ORDs, which default to NULL, are not
  // resolved until a mode is switched to hours.
  @NiagaraProperty(
      name = "email",
      type = "baja:DynamicEnum",
      defaultValue = "BDynamicEnum.make(0, MODES)"
  ),
  @NiagaraProperty(
      name = "sms",
      type = "baja:DynamicEnum",
      defaultValue = "BDynamicEnum.make(0, MODES)"
  ),
  @NiagaraProperty(
      name = "emailHours",
      type = "baja:Ord",
      defaultValue = "BOrd.NULL"
  ),
  @NiagaraProperty(
      name = "smsHours",
      type = "baja:Ord",
      defaultValue = "BOrd.NULL"
  )
})
public class BValsarixAlarmNotificationProfile
  extends BComponent
{

  // Ordinal 0 means none and ordinal 1 means hours; allows depends on this order.
  public static final BEnumRange MODES = BEnumRange.make(new String[] { "none", "hours" });

////////////////////////////////////////////////////////////////
// Property "email"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code email} property.
   * @see #getEmail
   * @see #setEmail
   */
  public static final Property email = newProperty(0, BDynamicEnum.make(0, MODES), BFacets.make("range", MODES));

  /**
   * Get the {@code email} property.
   * @see #email
   */
  public BDynamicEnum getEmail() { return (BDynamicEnum)get(email); }

  /**
   * Set the {@code email} property.
   * @see #email
   */
  public void setEmail(BDynamicEnum v) { set(email, v); }

////////////////////////////////////////////////////////////////
// Property "sms"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code sms} property.
   * @see #getSms
   * @see #setSms
   */
  public static final Property sms = newProperty(0, BDynamicEnum.make(0, MODES), BFacets.make("range", MODES));

  /**
   * Get the {@code sms} property.
   * @see #sms
   */
  public BDynamicEnum getSms() { return (BDynamicEnum)get(sms); }

  /**
   * Set the {@code sms} property.
   * @see #sms
   */
  public void setSms(BDynamicEnum v) { set(sms, v); }

////////////////////////////////////////////////////////////////
// Property "emailHours"
////////////////////////////////////////////////////////////////

  private static BFacets scheduleFacets() {
    // These facets only give the editors a picker that lists the station's BooleanSchedules; the
    // actual check at run time is done by allows and local.
    return BFacets.make("fieldEditor", BString.make("wbutil:OrdSelectFE"),
        "uxFieldEditor", BString.make("webEditors:OrdSelectEditor"),
        "queryOrd", BString.make("station:|slot:|bql:select icon.encodeToString, displayName, handleOrd from schedule:BooleanSchedule stop"));
  }

  /**
   * Slot for the {@code emailHours} property.
   * @see #getEmailHours
   * @see #setEmailHours
   */
  public static final Property emailHours = newProperty(0, BOrd.NULL, scheduleFacets());

  /**
   * Get the {@code emailHours} property.
   * @see #emailHours
   */
  public BOrd getEmailHours() { return (BOrd)get(emailHours); }

  /**
   * Set the {@code emailHours} property.
   * @see #emailHours
   */
  public void setEmailHours(BOrd v) { set(emailHours, v); }

////////////////////////////////////////////////////////////////
// Property "smsHours"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code smsHours} property.
   * @see #getSmsHours
   * @see #setSmsHours
   */
  public static final Property smsHours = newProperty(0, BOrd.NULL, scheduleFacets());

  /**
   * Get the {@code smsHours} property.
   * @see #smsHours
   */
  public BOrd getSmsHours() { return (BOrd)get(smsHours); }

  /**
   * Set the {@code smsHours} property.
   * @see #smsHours
   */
  public void setSmsHours(BOrd v) { set(smsHours, v); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/** @ see javax.baja.sys.Type */
  public static final Type TYPE = Sys.loadType(BValsarixAlarmNotificationProfile.class);

  /** @ see javax.baja.sys.BObject#getType() */
  public Type getType() { return TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//////////////////////////////////////////////////////////////////////////////////////////////////////
// Alarm Notification Profile Class
//////////////////////////////////////////////////////////////////////////////////////////////////////
  
  public boolean isParentLegal(BComponent p) { return p instanceof BUser; }

  // Scans direct children only. It returns null when there is no profile and throws when there are
  // two, so a caller never picks one of them arbitrarily.
  static BValsarixAlarmNotificationProfile find(BUser user)
  {
    BValsarixAlarmNotificationProfile found = null;
    for(BComponent child : user.getChildComponents())
    {
      if(child instanceof BValsarixAlarmNotificationProfile)
      {
        if(found != null)
          throw new IllegalArgumentException("User has multiple valsaRix notification profiles");
        found = (BValsarixAlarmNotificationProfile)child;
      }
    }
    return found;
  }

  boolean allows(String channel, BAbsTime when)
  {
    BDynamicEnum mode = channel.equals("email") ? getEmail() : getSms();
    // Mode none answers false without touching the schedule.
    if(mode.getOrdinal() == 0) return false;
    // A dynamic enum can hold an ordinal outside MODES; any such ordinal is rejected rather than
    // treated as none.
    if(mode.getOrdinal() != 1)
      throw new IllegalArgumentException("Notification mode must be none or hours");
    BOrd ord = channel.equals("email") ? getEmailHours() : getSmsHours();
    // The ORD is resolved relative to this profile.
    BObject target = local(ord, this);
    if(!(target instanceof BBooleanSchedule))
      throw new IllegalArgumentException("Notification hours require a local BooleanSchedule");
    BStatusValue value = ((BBooleanSchedule)target).getOutput(when);
    // A schedule output that is not a Boolean or has an invalid status raises an error instead of
    // returning false, so the misconfiguration is reported rather than silently blocking
    // notifications.
    if(!(value instanceof BStatusBoolean) || !value.getStatus().isValid())
      throw new IllegalArgumentException("Notification hours schedule has no valid Boolean output");
    return ((BStatusBoolean)value).getBoolean();
  }

  static BObject local(BOrd ord, BObject base)
  {
    String s = ord == null ? "" : ord.toString();
    // Accepts an optional "station:|" prefix followed by "slot:" or "h:" and at least one
    // character with no further "|". So "station:|slot:/Schedules/Office" passes, while anything
    // with an added query segment fails. A null ord becomes "" and fails here, so ord.get is never
    // called on null.
    if(!s.matches("(?:station:\\|)?(?:slot:|h:)[^|]+"))
      throw new IllegalArgumentException("User and hours references must be local station slot or handle ORDs");
    return ord.get(base);
  }
}
