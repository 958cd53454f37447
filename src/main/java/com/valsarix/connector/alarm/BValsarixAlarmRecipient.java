/*
 * Turns each alarm routed to this recipient into an event snapshot addressed to the email and SMS
 * contacts of selected users, and hands it to BValsarixAlarmDeliveryService for queuing. Alarms
 * arrive either directly, where users come from the configured ord list, or for one on-call user;
 * both paths meet in snapshot. The recipient registers with the service on start, again before
 * every enqueue, and unregisters on stop. When no service is found, or building the snapshot
 * throws, it records a fault cause and sets status to fault instead of letting the exception reach
 * the alarm router.
 */
package com.valsarix.connector.alarm;

import com.tridium.alarm.user.BIUserAlarmRecipient;

import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * Alarm recipient that queues alarm snapshots with the ValsarixAlarmDeliveryService.
 */
@NiagaraType
@NiagaraProperties(value={
        @NiagaraProperty(name="users", type="baja:OrdList", defaultValue="BOrdList.NULL"),
        @NiagaraProperty(name="originStationName", type="String", defaultValue=""),
        @NiagaraProperty(name="status", type="baja:Status", defaultValue="BStatus.ok", flags=3),
        @NiagaraProperty(name="faultCause", type="String", defaultValue="", flags=3),
        @NiagaraProperty(name="lastHttpTime", type="baja:AbsTime", defaultValue="BAbsTime.NULL", flags=3),
        @NiagaraProperty(name="queueCount", type="int", defaultValue="0", flags=3),
        @NiagaraProperty(name="discardedCount", type="baja:Long", defaultValue="BLong.make(0)", flags=3),
        @NiagaraProperty(name="deliveryResults", type="String", defaultValue="[]", flags=3)})
public class BValsarixAlarmRecipient extends BAlarmRecipient implements BIStatus, BIUserAlarmRecipient {
    // Sets the transition bits from toOffnormal and toNormal and turns off routing of
    // acknowledgements to this recipient.
    public BValsarixAlarmRecipient() { setTransitions(BAlarmTransitionBits.make(BAlarmTransitionBits.toOffnormal, BAlarmTransitionBits.toNormal, true)); setRouteAcks(false); }

    // Used only on the direct path; every ord must resolve to an existing local user, otherwise
    // the whole alarm is discarded with a fault.
    public static final Property users = newProperty(0, BOrdList.NULL, null);
    public BOrdList getUsers() { return (BOrdList) get(users); }
    public void setUsers(BOrdList v) { set(users, v); }

    // When non-blank after trimming, this replaces the origin that originName would derive from
    // the alarm's source ords.
    public static final Property originStationName = newProperty(0, "", null);
    public String getOriginStationName() { return getString(originStationName); }
    public void setOriginStationName(String v) { setString(originStationName, v, null); }

    public static final Property status = newProperty(3, BStatus.ok, null);
    public BStatus getStatus() { return (BStatus) get(status); }
    public void setStatus(BStatus v) { set(status, v); }

    public static final Property faultCause = newProperty(3, "", null);
    public String getFaultCause() { return getString(faultCause); }
    public void setFaultCause(String v) { setString(faultCause, v, null); }

    public static final Property lastHttpTime = newProperty(3, BAbsTime.NULL, null);
    public BAbsTime getLastHttpTime() { return (BAbsTime) get(lastHttpTime); }
    public void setLastHttpTime(BAbsTime v) { set(lastHttpTime, v); }

    public static final Property queueCount = newProperty(3, 0, null);
    public int getQueueCount() { return getInt(queueCount); }
    public void setQueueCount(int v) { setInt(queueCount, v, null); }

    public static final Property discardedCount = newProperty(3, BLong.make(0L), null);
    public long getDiscardedCount() { return getLong(discardedCount); }
    public void setDiscardedCount(long v) { set(discardedCount, BLong.make(v)); }

    public static final Property deliveryResults = newProperty(3, "[]", null);
    public String getDeliveryResults() { return getString(deliveryResults); }
    public void setDeliveryResults(String v) { setString(deliveryResults, v, null); }

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BValsarixAlarmRecipient.class);

    @Override
    public void started() throws Exception {
        super.started();
        BValsarixAlarmDeliveryService service = BValsarixAlarmDeliveryService.find();
        // A missing service does not stop startup; it only leaves the recipient in fault with this
        // instruction as the cause.
        if (service != null) service.register(this); else fail("Add ValsarixAlarmDeliveryService under Services");
    }

    @Override
    public void stopped() throws Exception {
        // Unregisters before super.stopped so the service stops tracking this recipient while it
        // is still fully started.
        BValsarixAlarmDeliveryService service = BValsarixAlarmDeliveryService.find();
        if (service != null) service.unregister(this);
        super.stopped();
    }

    // The handle ord string identifies this recipient to the service, both in each event and in
    // discard reports.
    String ownerId() { return getHandleOrd().toString(); }
    // The cause is passed through AlarmProtocol.safe before it is stored; nothing in this class
    // ever sets status back to ok.
    void fail(String message) { setFaultCause(AlarmProtocol.safe(message)); setStatus(BStatus.fault); }

    // A null user makes snapshot take its users from the configured users list.
    @Override public void handleAlarm(BAlarmRecord record) { snapshot(record, null); }
    // Only this on-call user is considered; the configured users list is ignored on this path.
    @Override public void handleAlarmForUser(BUser user, BAlarmRecord record) { snapshot(record, user); }

    private void snapshot(BAlarmRecord r, BUser onCall) {
        try {
            // Alarms rejected by the inherited accept check are dropped silently, with no fault
            // and no discard report.
            if (!accept(r)) return;
            BValsarixAlarmDeliveryService service = BValsarixAlarmDeliveryService.find();
            if (service == null) { fail("Add ValsarixAlarmDeliveryService under Services"); return; }
            // Registering on every alarm lets a service that was added after this recipient
            // started still learn of it.
            service.register(this);
            BAbsTime original = r.getTimestamp(); String transition; BAbsTime when;
            // Source state ordinals: 0 normal, 1 offnormal, 2 fault, 3 alert.
            switch (r.getSourceState().getOrdinal()) {
                // For a return to normal the transition time is the record's normal time; every
                // other state uses the occurrence timestamp.
                case 0: transition = "toNormal"; when = r.getNormalTime(); break;
                case 1: transition = "toOffnormal"; when = original; break;
                case 2: transition = "toFault"; when = original; break;
                case 3: transition = "toAlert"; when = original; break;
                // Unrecognised ordinals produce no event and no fault.
                default: return;
            }
            // The IllegalArgumentException is caught below and its message becomes the fault
            // cause; for example, a toNormal record with a null normal time discards the alarm.
            if (original.isNull() || when.isNull()) throw new IllegalArgumentException("Alarm lacks occurrence or transition time");

            List<BUser> selected = new ArrayList<BUser>();
            if (onCall != null) selected.add(onCall);
            else for (BOrd ord : getUsers()) {
                // Each ord is resolved relative to this recipient, and the first one that does not
                // yield a BUser aborts the alarm.
                BObject user = BValsarixAlarmNotificationProfile.local(ord, this);
                if (!(user instanceof BUser)) throw new IllegalArgumentException("Recipient users must reference existing local baja:User objects");
                selected.add((BUser) user);
            }

            // Include contact values, not user identities.
            List<AlarmProtocol.Destination> destinations = new ArrayList<AlarmProtocol.Destination>();
            for (BUser user : selected) {
                // Disabled users and users without a notification profile are skipped quietly
                // rather than treated as errors.
                if (!user.getEnabled()) continue;
                BValsarixAlarmNotificationProfile profile = BValsarixAlarmNotificationProfile.find(user);
                if (profile == null) continue;
                String email = user.getEmail(), phone = user.getCellPhoneNumber();
                // Each channel is added only if the contact is non-blank and the profile allows it
                // at the transition time, so one user gives zero, one or two destinations;
                // duplicates across users are kept.
                if (!email.trim().isEmpty() && profile.allows("email", when)) destinations.add(new AlarmProtocol.Destination("email", email));
                if (!phone.trim().isEmpty() && profile.allows("sms", when)) destinations.add(new AlarmProtocol.Destination("sms", phone));
            }
            // No reachable destination means nothing is enqueued and the status is left as it is.
            if (destinations.isEmpty()) return;

            String station = Sys.getStation().getStationName(), source = r.getFormattedAlarmDataValue("sourceName", null);
            // An empty source name falls back to the fixed label "Alarm".
            if (source.isEmpty()) source = "Alarm";
            String origin = getOriginStationName().trim(); if (origin.isEmpty()) origin = originName(r.getSource(), station);
            // The second field is "direct" or "oncall:" plus the user's handle ord, and both times
            // are sent as epoch milliseconds.
            AlarmProtocol.Event event = new AlarmProtocol.Event(ownerId(), onCall == null ? "direct" : "oncall:"+onCall.getHandleOrd(), r.getUuid().toString(), transition, original.getMillis(), when.getMillis(), source, r.getFormattedAlarmDataValue("msgText", null), r.getPriority(), r.getAckState().getTag(), station, origin, r.getAlarmClass(), getName(), destinations);
            service.enqueue(event);
        } catch (RuntimeException ex) {
            // Only IllegalArgumentException messages are kept as the cause; any other runtime
            // exception is replaced by a fixed generic reason.
            String reason = ex instanceof IllegalArgumentException ? AlarmProtocol.safe(ex.getMessage()) : "Invalid user notification configuration or alarm snapshot";
            // The discard is reported only when the service can be found.
            fail(reason); BValsarixAlarmDeliveryService s = BValsarixAlarmDeliveryService.find(); if (s != null) s.reportDiscard(ownerId(), reason);
        }
    }

    // Walks every query of every source ord in order and returns at the first match: a station
    // query with a body gives that body, and a slot path gives the name that follows a
    // NiagaraNetwork segment. For example, slot:/Drivers/NiagaraNetwork/Plant2/Points/T1 gives
    // "Plant2". If nothing matches, a fox or foxs query yields an empty origin; otherwise the
    // result is the local station name.
    static String originName(BOrdList sources, String localStation) {
        boolean remote = false;
        for (BOrd ord : sources) for (OrdQuery query : ord.parse()) {
            if (query.getScheme().equals("station") && !query.getBody().isEmpty()) return AlarmProtocol.safe(query.getBody());
            if (query.getScheme().equals("fox") || query.getScheme().equals("foxs")) remote = true;
            if (query.getScheme().equals("slot")) { String[] names = new SlotPath(query.getBody()).getNames(); for (int i = 0; i + 1 < names.length; i++) if (names[i].equals("NiagaraNetwork")) return SlotPath.unescape(names[i + 1]); }
        }
        return remote ? "" : localStation;
    }
}
