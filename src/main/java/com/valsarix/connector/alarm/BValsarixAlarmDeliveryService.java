/*
 * Collects alarm events from recipient components into a bounded in-memory inbox and moves them,
 * on one worker thread, into a durable AlarmOutbox under the station home that performs HTTP
 * delivery to the configured portal. serviceStarted schedules cycle once a second, tagged with a
 * generation number; serviceStopped bumps that number so stale cycles exit, then queues a final
 * drain and close on the same thread. Each cycle checks the single-instance rule, adds missing
 * user profiles, validates credentials, configures and drains into the outbox, ticks delivery and
 * publishes status, counters and JSON results to the service and every registered recipient.
 * Events that cannot be queued are counted per owner and later written to the outbox as discards.
 */
package com.valsarix.connector.alarm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BLong;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * One station-wide delivery service.  It owns the durable outbox and runs
 * delivery on its own worker thread; recipients only hand events to its inbox.
 */
@NiagaraType
@NiagaraProperties({
  // These annotations declare the slots generated below. Edits to alarmPassword or deviceUuid
  // regenerate credentialRevision in changed, and publish rewrites the status, counter and JSON
  // slots on every worker cycle.
  @NiagaraProperty(
      name = "portalBaseUrl",
      type = "String",
      defaultValue = "https://remote.valsarix.com"
  ),
  @NiagaraProperty(
      name = "deviceUuid",
      type = "String",
      defaultValue = ""
  ),
  @NiagaraProperty(
      name = "alarmPassword",
      type = "baja:Password",
      defaultValue = "BPassword.DEFAULT"
  ),
  @NiagaraProperty(
      name = "credentialRevision",
      type = "String",
      defaultValue = "",
      flags = 5
  ),
  @NiagaraProperty(
      name = "lastHttpTime",
      type = "baja:AbsTime",
      defaultValue = "BAbsTime.NULL",
      flags = 3
  ),
  @NiagaraProperty(
      name = "lastHttpCode",
      type = "int",
      defaultValue = "0",
      flags = 3
  ),
  @NiagaraProperty(
      name = "queueCount",
      type = "int",
      defaultValue = "0",
      flags = 3
  ),
  @NiagaraProperty(
      name = "discardedCount",
      type = "baja:Long",
      defaultValue = "BLong.make(0)",
      flags = 3
  ),
  @NiagaraProperty(
      name = "deliveryResults",
      type = "String",
      defaultValue = "[]",
      flags = 3
  ),
  @NiagaraProperty(
      name = "httpActivity",
      type = "String",
      defaultValue = "[]",
      flags = 3
  )
})
/*-
 alarm delivery service class
 <p>
 Station-wide alarm delivery management
 */
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
public class BValsarixAlarmDeliveryService
  extends BAbstractService
{

////////////////////////////////////////////////////////////////
// Property "portalBaseUrl"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code portalBaseUrl} property.
   * @see #getPortalBaseUrl
   * @see #setPortalBaseUrl
   */
  public static final Property portalBaseUrl = newProperty(0, "https://remote.valsarix.com", null);

  /**
   * Get the {@code portalBaseUrl} property.
   * @see #portalBaseUrl
   */
  public String getPortalBaseUrl() { return getString(portalBaseUrl); }

  /**
   * Set the {@code portalBaseUrl} property.
   * @see #portalBaseUrl
   */
  public void setPortalBaseUrl(String v) { setString(portalBaseUrl, v, null); }

////////////////////////////////////////////////////////////////
// Property "deviceUuid"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code deviceUuid} property.
   * @see #getDeviceUuid
   * @see #setDeviceUuid
   */
  public static final Property deviceUuid = newProperty(0, "", null);

  /**
   * Get the {@code deviceUuid} property.
   * @see #deviceUuid
   */
  public String getDeviceUuid() { return getString(deviceUuid); }

  /**
   * Set the {@code deviceUuid} property.
   * @see #deviceUuid
   */
  public void setDeviceUuid(String v) { setString(deviceUuid, v, null); }

////////////////////////////////////////////////////////////////
// Property "alarmPassword"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code alarmPassword} property.
   * @see #getAlarmPassword
   * @see #setAlarmPassword
   */
  public static final Property alarmPassword = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the {@code alarmPassword} property.
   * @see #alarmPassword
   */
  public BPassword getAlarmPassword() { return (BPassword)get(alarmPassword); }

  /**
   * Set the {@code alarmPassword} property.
   * @see #alarmPassword
   */
  public void setAlarmPassword(BPassword v) { set(alarmPassword, v); }

////////////////////////////////////////////////////////////////
// Property "credentialRevision"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code credentialRevision} property.
   * @see #getCredentialRevision
   * @see #setCredentialRevision
   */
  public static final Property credentialRevision = newProperty(5, "", null);

  /**
   * Get the {@code credentialRevision} property.
   * @see #credentialRevision
   */
  public String getCredentialRevision() { return getString(credentialRevision); }

  /**
   * Set the {@code credentialRevision} property.
   * @see #credentialRevision
   */
  public void setCredentialRevision(String v) { setString(credentialRevision, v, null); }

////////////////////////////////////////////////////////////////
// Property "lastHttpTime"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code lastHttpTime} property.
   * @see #getLastHttpTime
   * @see #setLastHttpTime
   */
  public static final Property lastHttpTime = newProperty(3, BAbsTime.NULL, null);

  /**
   * Get the {@code lastHttpTime} property.
   * @see #lastHttpTime
   */
  public BAbsTime getLastHttpTime() { return (BAbsTime)get(lastHttpTime); }

  /**
   * Set the {@code lastHttpTime} property.
   * @see #lastHttpTime
   */
  public void setLastHttpTime(BAbsTime v) { set(lastHttpTime, v); }

////////////////////////////////////////////////////////////////
// Property "lastHttpCode"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code lastHttpCode} property.
   * @see #getLastHttpCode
   * @see #setLastHttpCode
   */
  public static final Property lastHttpCode = newProperty(3, 0, null);

  /**
   * Get the {@code lastHttpCode} property.
   * @see #lastHttpCode
   */
  public int getLastHttpCode() { return getInt(lastHttpCode); }

  /**
   * Set the {@code lastHttpCode} property.
   * @see #lastHttpCode
   */
  public void setLastHttpCode(int v) { setInt(lastHttpCode, v, null); }

////////////////////////////////////////////////////////////////
// Property "queueCount"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code queueCount} property.
   * @see #getQueueCount
   * @see #setQueueCount
   */
  public static final Property queueCount = newProperty(3, 0, null);

  /**
   * Get the {@code queueCount} property.
   * @see #queueCount
   */
  public int getQueueCount() { return getInt(queueCount); }

  /**
   * Set the {@code queueCount} property.
   * @see #queueCount
   */
  public void setQueueCount(int v) { setInt(queueCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "discardedCount"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code discardedCount} property.
   * @see #getDiscardedCount
   * @see #setDiscardedCount
   */
  public static final Property discardedCount = newProperty(3, BLong.make(0), null);

  /**
   * Get the {@code discardedCount} property.
   * @see #discardedCount
   */
  public long getDiscardedCount() { return getLong(discardedCount); }

  /**
   * Set the {@code discardedCount} property.
   * @see #discardedCount
   */
  public void setDiscardedCount(long v) { set(discardedCount, BLong.make(v)); }

////////////////////////////////////////////////////////////////
// Property "deliveryResults"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code deliveryResults} property.
   * @see #getDeliveryResults
   * @see #setDeliveryResults
   */
  public static final Property deliveryResults = newProperty(3, "[]", null);

  /**
   * Get the {@code deliveryResults} property.
   * @see #deliveryResults
   */
  public String getDeliveryResults() { return getString(deliveryResults); }

  /**
   * Set the {@code deliveryResults} property.
   * @see #deliveryResults
   */
  public void setDeliveryResults(String v) { setString(deliveryResults, v, null); }

////////////////////////////////////////////////////////////////
// Property "httpActivity"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code httpActivity} property.
   * @see #getHttpActivity
   * @see #setHttpActivity
   */
  public static final Property httpActivity = newProperty(3, "[]", null);

  /**
   * Get the {@code httpActivity} property.
   * @see #httpActivity
   */
  public String getHttpActivity() { return getString(httpActivity); }

  /**
   * Set the {@code httpActivity} property.
   * @see #httpActivity
   */
  public void setHttpActivity(String v) { setString(httpActivity, v, null); }

////////////////////////////////////////////////////////////////
// Action "resumeDelivery"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code resumeDelivery} action.
   * @see #resumeDelivery()
   */
  public static final Action resumeDelivery = newAction(0, null);

  /**
   * Invoke the {@code resumeDelivery} action.
   * @see #resumeDelivery
   */
  public void resumeDelivery() { invoke(resumeDelivery, null, null); }

////////////////////////////////////////////////////////////////
// Action "addUserProfiles"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code addUserProfiles} action.
   * @see #addUserProfiles()
   */
  public static final Action addUserProfiles = newAction(0, null);

  /**
   * Invoke the {@code addUserProfiles} action.
   * @see #addUserProfiles
   */
  public void addUserProfiles() { invoke(addUserProfiles, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** @ see javax.baja.sys.Type */
  public static final Type TYPE = Sys.loadType(BValsarixAlarmDeliveryService.class);

  /** @ see javax.baja.sys.BObject#getType() */
  public Type getType() { return TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//////////////////////////////////////////////////////////////////////////////////////////////////////
// Alarm Delivery Service Class
/////////////////////////////////////////////////////////////////////////////////////////////////////

  /** Flags the worker to resume the outbox on its next cycle. */
  public void doResumeDelivery() { resumeRequested = true; }

  /** Flags the worker to add missing user profiles on its next cycle. */
  public void doAddUserProfiles() { profilesRequested = true; }
  
  // Registering under its own TYPE is what lets find resolve it through Sys.getService and lets
  // cycle count instances through Sys.getServices.
  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  
  /** 
   * - alarm delivery find 
   */
  public static BValsarixAlarmDeliveryService find()
  {
    // Any lookup failure, such as no such service in the station, yields null, so callers must
    // check for null.
    try
    {
      return (BValsarixAlarmDeliveryService)Sys.getService(TYPE);
    }
    catch(Exception e)
    {
      return null;
    }
  }

//////////////////////////////////////////////////////////////////////////////////////////////////////
// class members
/////////////////////////////////////////////////////////////////////////////////////////////////////  
  private static final class Work
  {
    /**
     * A Work item is either an event with a null error, or a discard report with a null event and
     * an error text; drain tells the two apart by testing event for null, and every item carries
     * the owner used for per-recipient counts.
     */
    final AlarmProtocol.Event event;
    final String owner;
    final String error;

    Work(AlarmProtocol.Event e, String o, String s) { event = e; owner = o; error = s; }
  }

  // Capacity 500, filled with offer so recipient threads never block; when it is full, the event
  // is only counted in overflow.
  private final ArrayBlockingQueue<Work> inbox = new ArrayBlockingQueue<>(500);
  // Keyed by ownerId, so a second recipient with the same id replaces the first.
  private final ConcurrentMap<String, BValsarixAlarmRecipient> recipients = new ConcurrentHashMap<>();
  // Per-owner counts of events that never reached the inbox; drain turns them into outbox discards
  // and subtracts only the amount it read, so increments that race with drain survive to the next
  // cycle.
  private final ConcurrentMap<String, AtomicLong> overflow = new ConcurrentHashMap<>();
  private volatile ScheduledExecutorService worker;
  // The worker thread that currently owns the outbox; it is claimed under the monitor in cycle and
  // released only by the final task in serviceStopped.
  private volatile Thread outboxThread;
  // Each start takes a fresh value and each stop increments it, so cycles scheduled by an earlier
  // start see a mismatch and return.
  private volatile long generation;
  private volatile boolean stopping;
  private volatile boolean resumeRequested;
  private volatile boolean profilesRequested;
  // The fields from here down are touched only by the thread recorded in outboxThread.
  // storageFailed stays set until Resume Delivery, and profileCheck holds the wall-clock
  // millisecond of the next profile scan.
  private AlarmOutbox outbox;
  private boolean storageFailed;
  private String storageFault = "";
  private boolean configured;
  private long profileCheck;

  void register(BValsarixAlarmRecipient r) { recipients.put(r.ownerId(), r); }
  // Two-argument remove deletes the entry only while it still maps to r, so a stale recipient
  // cannot drop a newer one that shares its ownerId.
  void unregister(BValsarixAlarmRecipient r) { recipients.remove(r.ownerId(), r); }

  void enqueue(AlarmProtocol.Event e)
  {
    // While stopping, events are counted instead of queued; the count persists in overflow and is
    // written as discards by the first drain after a later start.
    if(stopping || !inbox.offer(new Work(e, e.owner, null)))
      overflow.computeIfAbsent(e.owner, k -> new AtomicLong()).incrementAndGet();
  }

  // Unlike enqueue, this does not test stopping, so discard reports are still queued while the
  // inbox has room.
  void reportDiscard(String owner, String error)
  {
    if(!inbox.offer(new Work(null, owner, error)))
      overflow.computeIfAbsent(owner, k -> new AtomicLong()).incrementAndGet();
  }

  @Override public void serviceStarted() throws Exception
  {
    super.serviceStarted();
    // Clears flags left by a previous stop or storage failure so the new worker starts fresh.
    stopping = false;
    storageFailed = false;
    // Zero forces a profile scan on the first cycle.
    profileCheck = 0L;
    // Gives the outbox configuration a revision value the first time the station runs; after that
    // it changes only through changed.
    if(getCredentialRevision().isEmpty()) setCredentialRevision(java.util.UUID.randomUUID().toString());
    worker = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "valsaRix-alarm-delivery");
      // A daemon thread does not keep the JVM alive on shutdown.
      t.setDaemon(true);
      return t;
    });
    // The lambda captures this start's generation; cycle compares it with the current value to
    // detect that it belongs to an earlier start.
    final long epoch = ++generation;
    // The first run is immediate and later runs start one second after the previous one ends, so
    // cycles on this executor never overlap.
    worker.scheduleWithFixedDelay(() -> {
      // doPrivileged makes cycle's file, user and network access run with this class's permissions
      // rather than those of whatever code is on the stack.
      AccessController.doPrivileged((PrivilegedAction<Void>)() -> { cycle(epoch); return null; });
    }, 0L, 1L, TimeUnit.SECONDS);
  }

  @Override public void serviceStopped() throws Exception
  {
    // Set first so enqueue stops queueing and any cycle that has not yet claimed the thread
    // returns at once.
    stopping = true;
    ++generation;
    // Detaching the field before shutting down means a later serviceStarted creates its own
    // executor rather than reusing this one.
    ScheduledExecutorService s = worker;
    worker = null;
    if(s != null)
    {
      // final drain and close run on the worker thread that owns the outbox
      s.execute(() -> {
        AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
          // Only the thread that claimed the outbox may drain or close it; if no cycle ever
          // claimed it, there is nothing to close.
          if(outboxThread != Thread.currentThread()) return null;
          try
          {
            if(outbox != null)
            {
              try
              {
                // A larger limit of 500 than the per-cycle 100 flushes the whole inbox, and the
                // finally block closes the outbox even when drain throws.
                if(configured) drain(500);
              }
              finally { outbox.close(); }
            }
          }
          // A failed final drain or save is published as a fault rather than dropped.
          catch(IOException e) { publish("Alarm outbox fault (" + e.getClass().getSimpleName() + ") on stop; queued alarms may not be saved"); }
          finally { outbox = null; configured = false; outboxThread = null; }
          return null;
        });
      });
      // shutdown still runs the final task queued above, while the periodic cycle is no longer
      // run.
      s.shutdown();
    }
    super.serviceStopped();
  }

  @Override public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // A new credential revision is generated whenever the password or UUID changes, and cycle
    // passes it to outbox.configure.
    if(p == alarmPassword || p == deviceUuid)
      setCredentialRevision(java.util.UUID.randomUUID().toString());
  }

  private void cycle(long epoch)
  {
    synchronized(this)
    {
      // Both checks run under the monitor so the claim below cannot interleave with a stop.
      if(stopping || epoch != generation) return;
      // A previous start's thread still owns the outbox because its close has not run yet; this
      // cycle reports the wait and retries a second later.
      if(outboxThread != null && outboxThread != Thread.currentThread())
      {
        setFaultCause("Waiting for previous alarm worker to finish");
        setStatus(BStatus.fault);
        return;
      }
      outboxThread = Thread.currentThread();
    }
    try
    {
      // This is reported through the IllegalArgumentException path as a plain fault message and
      // does not latch storageFailed.
      if(Sys.getServices(TYPE).length != 1)
        throw new IllegalArgumentException("Exactly one ValsarixAlarmDeliveryService is required per station");
      // The scan runs every 60 seconds or on request. If addMissingProfiles throws, the flag and
      // deadline stay unchanged, so it is retried on the next cycle.
      if(profilesRequested || System.currentTimeMillis() >= profileCheck)
      {
        addMissingProfiles();
        profilesRequested = false;
        // For example, a scan finishing at 1,000,000 ms schedules the next one for no earlier than
        // 1,060,000 ms.
        profileCheck = System.currentTimeMillis() + 60_000L;
      }
      // After a storage fault, cycles only republish the fault until Resume Delivery is invoked.
      if(storageFailed && !resumeRequested)
      {
        publish(storageFault);
        return;
      }
      // Created lazily on the owning thread; a constructor failure lands in the generic catch and
      // latches storageFailed.
      if(outbox == null) outbox = new AlarmOutbox(storagePath(), new AlarmHttp());
      if(resumeRequested)
      {
        outbox.resume();
        resumeRequested = false;
        storageFailed = false;
      }
      // An unconfigured service still drains nothing and ticks nothing, and it reports the setup
      // message instead.
      if(getAlarmPassword().isDefault() || getDeviceUuid().trim().isEmpty())
      {
        publish("Configure device UUID and alarm password");
        return;
      }
      // The secret is read inside a privileged block and then rejected below if it is empty.
      String token = AccessController.doPrivileged((PrivilegedAction<String>)() -> getAlarmPassword().getValue());
      if(token.isEmpty())
        throw new IllegalArgumentException("Configure alarm password");
      outbox.configure(new AlarmOutbox.Config(
          getPortalBaseUrl(), getDeviceUuid().trim(), token, getCredentialRevision()));
      // Marks that the outbox holds a configuration, which lets the stop task perform its final
      // drain.
      configured = true;
      // At most 100 items per cycle; a full inbox of 500 therefore takes five cycles to empty.
      drain(100);
      // Publishing before the tick shows the drained queue even if the tick throws; the second
      // publish then reflects the tick's outcome. Events are drained into the outbox even while
      // the service is disabled, but they are only sent while it is enabled.
      publish(getEnabled() ? null : "Alarm delivery disabled");
      if(getEnabled() && !stopping && epoch == generation)
        outbox.tick(System.currentTimeMillis());
      publish(getEnabled() ? null : "Alarm delivery disabled");
    }
    catch(IllegalArgumentException e)
    {
      // Results from a stale generation are dropped so they do not overwrite the status of a
      // restarted service.
      if(epoch == generation) publish(AlarmProtocol.safe(e.getMessage()));
    }
    catch(Exception e)
    {
      if(epoch == generation)
      {
        // Any other failure is treated as a storage fault that stays latched until Resume
        // Delivery.
        storageFailed = true;
        String detail = e.getClass().getSimpleName();
        // Walks the cause chain to the first AccessControlException and appends the denied
        // permission's class, name and actions to the exception's simple class name.
        for(Throwable t = e; t != null; t = t.getCause())
          if(t instanceof AccessControlException)
          {
            Permission denied = ((AccessControlException)t).getPermission();
            if(denied != null)
              detail += "; denied " + denied.getClass().getSimpleName()
              + " " + denied.getName() + " " + denied.getActions();
            break;
          }
        storageFault = "Alarm outbox fault (" + detail
            + "); correct storage and invoke Resume Delivery";
        publish(storageFault);
      }
    }
  }

  private Path storagePath()
  {
    // Resolves to <station home>/valsarix/alarm-delivery.
    return new File(new File(Sys.getStationHome(), "valsarix"), "alarm-delivery").toPath();
  }

  private void drain(int limit) throws IOException
  {
    // Overflow counts are written before the inbox contents.
    for(Map.Entry<String, AtomicLong> e : overflow.entrySet())
    {
      long count = e.getValue().get();
      if(count > 0)
      {
        outbox.discard(e.getKey(), count, "Alarm callback queue full; message discarded");
        e.getValue().addAndGet(-count);
      }
    }
    for(int i = 0; i < limit; ++i)
    {
      // An item is only peeked, and it is removed only after the outbox write succeeds. If the
      // write throws, the item stays at the head of the inbox and is retried on the next cycle.
      Work w = inbox.peek();
      if(w == null) break;
      if(w.event != null) outbox.enqueue(w.event, System.currentTimeMillis());
      else outbox.discard(w.owner, w.error);
      inbox.poll();
    }
  }

  private void addMissingProfiles()
  {
    // With no user service there is nothing to scan.
    BUserService users = BUserService.getService();
    if(users == null) return;
    for(BUser user : users.getUsers())
    {
      // A profile is added only when the user has neither a profile child nor a slot of that name.
      // find throws when a user has two profiles; that user already has one, so the scan moves on.
      BValsarixAlarmNotificationProfile profile;
      try { profile = BValsarixAlarmNotificationProfile.find(user); }
      catch(IllegalArgumentException e) { continue; }
      if(profile == null &&
         user.getSlot("valsarixAlarmNotifications") == null)
        user.add("valsarixAlarmNotifications", new BValsarixAlarmNotificationProfile());
    }
  }

  private void publish(String override)
  {
    // The fault text comes from the override if there is one, otherwise from a starting message
    // before the outbox exists, otherwise from the outbox's station-wide fault. An empty string
    // means OK.
    String fault = override != null ? override : (outbox == null ? "Alarm delivery starting" : outbox.fault(null));
    setFaultCause(fault);
    // Disabled takes precedence over ok and fault.
    setStatus(!getEnabled() ? BStatus.disabled : (fault.isEmpty() ? BStatus.ok : BStatus.fault));
    // Before the outbox exists, only the inbox size and the service's fault and status are copied
    // to recipients.
    if(outbox == null)
    {
      setQueueCount(inbox.size());
      for(BValsarixAlarmRecipient recipient : recipients.values())
      {
        recipient.setFaultCause(fault);
        recipient.setStatus(getStatus());
      }
      return;
    }
    AlarmOutbox.State state = outbox.state();
    setHttpActivity(AlarmProtocol.JSON.toJson(AlarmStateCodec.activity(state.httpActivity)));
    setLastHttpTime(state.lastHttp == 0L ? BAbsTime.NULL : BAbsTime.make(state.lastHttp));
    setLastHttpCode(state.lastCode);
    // The queue count is what the outbox still has pending plus what is still waiting in the
    // inbox.
    setQueueCount(outbox.pending(null) + inbox.size());
    setDiscardedCount(state.discarded);
    List<Map<String, Object>> all = new java.util.ArrayList<>();
    for(AlarmOutbox.Entry entry : state.entries.values())
    {
      // Entries without destination rows are left out of the results.
      if(entry.rows.isEmpty()) continue;
      Map<String, Object> result = new LinkedHashMap<>();
      result.put("idempotency_key", entry.key);
      result.put("destinations", AlarmStateCodec.rows(entry.rows));
      all.add(result);
    }
    setDeliveryResults(AlarmProtocol.JSON.toJson(all));
    for(Map.Entry<String, BValsarixAlarmRecipient> entry : recipients.entrySet())
    {
      AlarmOutbox.Stats stats = outbox.owner(entry.getKey());
      BValsarixAlarmRecipient r = entry.getValue();
      // An override applies to every recipient; otherwise each recipient gets the outbox fault for
      // its own owner.
      String rf = override != null ? override : outbox.fault(entry.getKey());
      r.setFaultCause(rf);
      r.setStatus(!getEnabled() ? BStatus.disabled : (rf.isEmpty() ? BStatus.ok : BStatus.fault));
      r.setLastHttpTime(stats.lastHttp == 0L ? BAbsTime.NULL : BAbsTime.make(stats.lastHttp));
      // Counts this owner's items still in the inbox by scanning the whole inbox once per
      // recipient.
      r.setQueueCount(outbox.pending(entry.getKey()) +
          (int)inbox.stream().filter(w -> w.owner.equals(entry.getKey())).count());
      r.setDiscardedCount(stats.discarded);
      List<Map<String, Object>> ownResults = new java.util.ArrayList<>();
      for(AlarmOutbox.Entry receipt : state.entries.values())
      {
        // A recipient sees only entries that list its owner id and have rows.
        if(!receipt.owners.contains(entry.getKey()) || receipt.rows.isEmpty()) continue;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("idempotency_key", receipt.key);
        result.put("destinations", AlarmStateCodec.rows(receipt.rows));
        ownResults.add(result);
      }
      r.setDeliveryResults(AlarmProtocol.JSON.toJson(ownResults));
    }
  }
}
