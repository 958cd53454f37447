/*
 * Runs a Niagara service that connects the station to a SaaS backend. On start it goes through a
 * fixed chain: it validates or creates the sandbox component root, loads the ownership registry
 * and builds the SaaS API client. It then sends one heartbeat and pulls config, and only then
 * starts two single-thread daemon schedulers. One sends heartbeats and pulls config; the other
 * polls jobs, runs them through JobDispatcher and submits results. Both loops also advance the COV
 * pacer and the unknown-proxy sweeper. Each failed stage sets connectorStatus and returns, leaving
 * later stages unstarted, and serviceStopped tears everything down and saves the registry.
 */
package com.valsarix.connector;

import com.valsarix.connector.bacnet.CovSubscribePacer;
import com.valsarix.connector.bacnet.SupervisorNetworkStore;
import com.valsarix.connector.bacnet.UnknownProxySweeper;
import com.valsarix.connector.http.SaasEdgeApi;
import com.valsarix.connector.http.SaasEdgeHttpClient;
import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobDispatcher;
import com.valsarix.connector.jobs.JobResult;
import com.valsarix.connector.ownership.OwnershipRegistry;
import com.valsarix.connector.sandbox.SandboxGuard;
import com.valsarix.connector.sandbox.SandboxRootResolver;
import com.valsarix.connector.util.ValsarixVersion;
import com.valsarix.connector.util.SimpleJson;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * VALSARIX Edge Connector service: heartbeat, config pull and job polling against the SaaS backend.
 */
@NiagaraType
@NiagaraProperties({
  // The annotation declares the same nine properties, defaults and flags as the hand-written
  // Property fields below, so the two must be kept in step when a property changes.
  @NiagaraProperty(
    name = "saasBaseUrl",
    type = "String",
    defaultValue = "https://your-saas.example.com"
  ),
  @NiagaraProperty(
    name = "saasApiToken",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "edgeBoxUid",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "sandboxRoot",
    type = "String",
    defaultValue = "/valsarix"
  ),
  @NiagaraProperty(
    name = "heartbeatIntervalSec",
    type = "int",
    defaultValue = "30"
  ),
  @NiagaraProperty(
    name = "jobPollIntervalSec",
    type = "int",
    defaultValue = "5"
  ),
  @NiagaraProperty(
    name = "httpTimeoutSec",
    type = "int",
    defaultValue = "10"
  ),
  @NiagaraProperty(
    name = "connectorStatus",
    type = "String",
    defaultValue = "stopped",
    flags = 1
  ),
  @NiagaraProperty(
    name = "registryData",
    type = "String",
    defaultValue = "",
    flags = 4
  )
})
public class BValsarixEdgeConnectorService
  extends BAbstractService
{
  // One logger is shared by the service thread and both scheduler threads.
  private static final Logger LOG =
    Logger.getLogger(BValsarixEdgeConnectorService.class.getName());

  // Set in serviceStarted and cleared to null on a failed start or in serviceStopped; a null
  // registry makes serviceStopped skip the save.
  private OwnershipRegistry ownershipRegistry;
  // Together with sandboxGuard, built only after validateOrCreate succeeds, so neither exists for
  // a sandbox that failed validation.
  private SandboxRootResolver sandboxResolver;
  private SandboxGuard sandboxGuard;
  // Created only after the API client is ready, and read by the job-poll task on its own thread.
  private JobDispatcher jobDispatcher;

  /** HTTP client for SaaS edge endpoints. */
  private SaasEdgeHttpClient saasEdgeHttpClient;
  /** SaaS edge API wrapper; see {@link #initializeSaasApiClient()} for token note. */
  private SaasEdgeApi saasEdgeApi;

  /** Recurring SaaS heartbeat scheduler. */
  private ScheduledExecutorService heartbeatExecutor;
  // Kept so serviceStopped can cancel the heartbeat task before shutting its executor down.
  private ScheduledFuture<?> heartbeatFuture;

  /** Job polling scheduler ({@code jobs/next}). */
  private ScheduledExecutorService jobPollExecutor;
  // Kept so serviceStopped can cancel the job-poll task before shutting its executor down.
  private ScheduledFuture<?> jobPollFuture;

  /** Tracks the last applied SaaS config revision (for “unchanged” optimization). */
  private volatile int lastConfigRevision = -1;

  /** SaaS base URL for SaasEdgeHttpClient. */
  public static final Property saasBaseUrl = newProperty(0, "https://your-saas.example.com", null);

  public String getSaasBaseUrl() { return getString(saasBaseUrl); }
  public void setSaasBaseUrl(String v) { setString(saasBaseUrl, v, null); }

  /** Bearer token for SaaS API. */
  public static final Property saasApiToken = newProperty(0, "", null);

  // initializeSaasApiClient tests a trimmed copy for blankness but passes this untrimmed value to
  // the HTTP client.
  public String getSaasApiToken() { return getString(saasApiToken); }
  public void setSaasApiToken(String v) { setString(saasApiToken, v, null); }

  /** Stable Edge Box UID for heartbeat registration. */
  public static final Property edgeBoxUid = newProperty(0, "", null);

  public String getEdgeBoxUid() { return getString(edgeBoxUid); }
  public void setEdgeBoxUid(String v) { setString(edgeBoxUid, v, null); }

  /** Absolute Niagara component path under the station root (e.g. {@code /valsarix}). */
  public static final Property sandboxRoot = newProperty(0, "/valsarix", null);

  public String getSandboxRoot() { return getString(sandboxRoot); }
  public void setSandboxRoot(String v) { setString(sandboxRoot, v, null); }

  /** SaaS heartbeat cadence (seconds). */
  public static final Property heartbeatIntervalSec = newProperty(0, 30, null);

  // Read once when the heartbeat loop starts and raised to at least 10, so an edit takes effect
  // only after a service restart.
  public int getHeartbeatIntervalSec() { return getInt(heartbeatIntervalSec); }
  public void setHeartbeatIntervalSec(int v) { setInt(heartbeatIntervalSec, v, null); }

  /** {@code jobs/next} polling cadence (seconds). */
  public static final Property jobPollIntervalSec = newProperty(0, 5, null);

  // Read once when the poll loop starts and raised to at least 5; an edit needs a restart to
  // apply.
  public int getJobPollIntervalSec() { return getInt(jobPollIntervalSec); }
  public void setJobPollIntervalSec(int v) { setInt(jobPollIntervalSec, v, null); }

  /**
   * HTTP timeout for {@link SaasEdgeHttpClient} (seconds).
   */
  public static final Property httpTimeoutSec = newProperty(0, 10, null);

  // Read only when the HTTP client is built during start.
  public int getHttpTimeoutSec() { return getInt(httpTimeoutSec); }
  public void setHttpTimeoutSec(int v) { setInt(httpTimeoutSec, v, null); }

  /** Connector status for troubleshooting (readonly). */
  public static final Property connectorStatus = newProperty(1, "stopped", null);

  public String getConnectorStatus() { return getString(connectorStatus); }
  // Written from the service thread and both scheduler threads, so the shown value is whichever
  // status was set last.
  public void setConnectorStatus(String v) { setString(connectorStatus, v, null); }

  /**
   * Optional opaque registry persistence payload (hidden).
   */
  public static final Property registryData = newProperty(4, "", null);

  public String getRegistryData() { return getString(registryData); }
  public void setRegistryData(String v) { setString(registryData, v, null); }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  // Niagara's type for this class, returned by getType and used as the only service type.
  public static final Type TYPE = Sys.loadType(BValsarixEdgeConnectorService.class);

  @Override
  public Type[] getServiceTypes()
  {
    // The service registers under its own type only.
    return new Type[]{ TYPE };
  }

  @Override
  public void serviceStarted()
    throws Exception
  {
    super.serviceStarted();
    // Shows "starting" until a later stage succeeds or a failure status replaces it.
    setConnectorStatus("starting");
    LOG.info("VALSARIX connector service started");
    try
    {
      // The resolver is built from the sandboxRoot property; validateOrCreate returns the root
      // component, and the guard is given the resolver's root path.
      sandboxResolver = new SandboxRootResolver(getSandboxRoot());
      BComponent root = sandboxResolver.validateOrCreate();
      sandboxGuard = new SandboxGuard(sandboxResolver.getSandboxRoot());
      LOG.info("VALSARIX sandbox root ready at " + "station:|slot:" +
        sandboxResolver.getSandboxRoot() + " (" + root.getClass().getSimpleName() + ")");
    }
    catch (Exception sandboxException)
    {
      // Clearing both means no later code sees a half-built sandbox; returning here leaves
      // "sandbox error" as the status and starts no loops.
      sandboxResolver = null;
      sandboxGuard = null;
      setConnectorStatus("sandbox error");
      LOG.log(Level.SEVERE, "VALSARIX sandbox root validation failed", sandboxException);
      return;
    }

    try
    {
      // The registry is given this service when it is built, then loaded before anything that
      // could depend on ownership.
      ownershipRegistry = new OwnershipRegistry(this);
      ownershipRegistry.load();
      LOG.info("VALSARIX ownership registry loaded, entries=" + ownershipRegistry.size());
    }
    catch (Exception registryException)
    {
      // The sandbox objects are cleared as well, so a failed registry load leaves no partial start
      // behind.
      ownershipRegistry = null;
      sandboxResolver = null;
      sandboxGuard = null;
      setConnectorStatus("registry error");
      LOG.log(Level.SEVERE, "VALSARIX ownership registry load failed", registryException);
      return;
    }

    // The two non-ready outcomes have already set their own status ("config incomplete" or "api
    // error"), so the start just stops.
    SaasApiInitOutcome apiInit = initializeSaasApiClient();
    if (apiInit != SaasApiInitOutcome.API_READY)
    {
      return;
    }

    // The dispatcher shares the API client, sandbox objects and registry built above, so it must
    // be created after all three.
    jobDispatcher = new JobDispatcher(saasEdgeApi, sandboxResolver, sandboxGuard, ownershipRegistry, this);
    LOG.info("VALSARIX JobDispatcher ready; jobs/next will dispatch any registered job_type");


    // A null UID becomes ""; the same trimmed UID already passed the non-empty check in
    // initializeSaasApiClient.
    String edgeUidForHeartbeat = getEdgeBoxUid() == null ? "" : getEdgeBoxUid().trim();
    setConnectorStatus("heartbeat sending");

    // Runtime module version.
    String softwareVersion = ValsarixVersion.getRuntimeModuleVersion(BValsarixEdgeConnectorService.class);
    // Agent version is the connector version.
    String agentVersion = softwareVersion;

    // Best-effort host info for SaaS Edge Box registration/heartbeat.
    String hostname = "unknown";
    // These defaults stay in place if the local host lookup throws or returns blank values.
    String localIp = "127.0.0.1";
    try
    {
      InetAddress addr = InetAddress.getLocalHost();
      if (addr != null)
      {
         if (addr.getHostName() != null && !addr.getHostName().trim().isEmpty())
           hostname = addr.getHostName().trim();
         if (addr.getHostAddress() != null && !addr.getHostAddress().trim().isEmpty())
           localIp = addr.getHostAddress().trim();
      }
    }
    catch (Exception ignored)
    {
      // Never block startup for host introspection failures.
    }

    // Best-effort JVM uptime (seconds) for diagnostics; do not fail heartbeat.
    long uptimeSeconds = 0L;
    // Uptime is truncated to whole seconds, so for example 125400 ms becomes 125 and anything
    // under 1000 ms becomes 0.
    try
    {
      long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
      if (uptimeMs > 0)
        uptimeSeconds = uptimeMs / 1000L;
    }
    catch (Exception ignored)
    {
      uptimeSeconds = 0L;
    }

    String metadataJson = buildHeartbeatMetadata();

    LOG.info("VALSARIX heartbeat sending (box_id=" + edgeUidForHeartbeat + ", software_version=" +
      softwareVersion + ", hostname=" + hostname + ", local_ip=" + localIp + ", uptime_seconds=" + uptimeSeconds + ")");
    // Config pull and both loops start only after this first heartbeat succeeds; an IOException
    // here leaves "heartbeat error" with no loops running until the service restarts.
    try
    {
      saasEdgeApi.sendHeartbeat(edgeUidForHeartbeat, softwareVersion, agentVersion, hostname, localIp, uptimeSeconds, metadataJson);
      setConnectorStatus("heartbeat ok");
      LOG.info("VALSARIX heartbeat succeeded for box_id=" + edgeUidForHeartbeat);

      LOG.info("VALSARIX config pull starting");
      // A failed config pull is non-fatal; the loops still start, and each heartbeat tick retries
      // the pull.
      if (pullAndApplyConfig())
      {
        setConnectorStatus("config pulled");
        LOG.info("VALSARIX config pull completed");
      }
      else
      {
        setConnectorStatus("config pull error");
        LOG.warning("VALSARIX config pull failed (non-fatal)");
      }

      // Hostname, IP and versions are captured once here and reused on every tick; only uptime and
      // metadata are recomputed.
      startRecurringHeartbeatLoop(edgeUidForHeartbeat, softwareVersion, agentVersion, hostname, localIp);
      startJobPollingLoop(edgeUidForHeartbeat);
    }
    catch (IOException heartbeatEx)
    {
      setConnectorStatus("heartbeat error");
      LOG.log(Level.SEVERE, "VALSARIX heartbeat failed for box_id=" + edgeUidForHeartbeat, heartbeatEx);
    }
  }

  /** Starts the recurring heartbeat scheduler (idempotent). */
  private void startRecurringHeartbeatLoop(
    final String boxId,
    final String softwareVersion,
    final String agentVersion,
    final String hostname,
    final String localIp)
  {
    // A non-null executor means the loop is already running; serviceStopped nulls it, so a later
    // start can create a fresh one.
    if (heartbeatExecutor != null)
    {
      return;
    }
    // Without an API client there is nothing to call, so no loop is started.
    if (saasEdgeApi == null)
    {
      return;
    }
    int intervalSec = getHeartbeatIntervalSec();
    // For example, a setting of 3 or 0 becomes 10, while 30 stays 30.
    if (intervalSec < 10)
    {
      intervalSec = 10;
    }
    // Daemon threads do not keep the JVM alive if the executor is never shut down.
    ThreadFactory tf = r ->
    {
      Thread t = new Thread(r, "valsarix-heartbeat");
      t.setDaemon(true);
      return t;
    };
    heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(tf);
    final int delaySec = intervalSec;
    // With fixed delay, each run starts delaySec after the previous one finishes; the first run
    // waits delaySec because a heartbeat was just sent during start.
    heartbeatFuture = heartbeatExecutor.scheduleWithFixedDelay(() ->
    {
      try
      {
        long uptimeSecondsLocal = 0L;
        try
        {
          long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
          if (uptimeMs > 0)
            uptimeSecondsLocal = uptimeMs / 1000L;
        }
        catch (Exception ignored)
        {
          uptimeSecondsLocal = 0L;
        }

        // Metadata is rebuilt on every tick so the BACnet snapshot is current, and the result of
        // the config pull is not checked here.
        saasEdgeApi.sendHeartbeat(boxId, softwareVersion, agentVersion, hostname, localIp, uptimeSecondsLocal, buildHeartbeatMetadata());
        pullAndApplyConfig();
        // The COV walk and proxy sweep each catch Throwable on their own, so one failing does not
        // skip the other or the status update; both are skipped only when the heartbeat or config
        // step throws.
        try
        {
          CovSubscribePacer.walkOneExisting();
        }
        catch (Throwable covWalkErr)
        {
          LOG.warning("VALSARIX COV walk (heartbeat) failed " + covWalkErr.getMessage());
        }
        // Unknown proxy sweep runs last, after the COV walk.
        try
        {
          UnknownProxySweeper.walkOne(ownershipRegistry);
        }
        catch (Throwable sweepErr)
        {
          LOG.warning("VALSARIX unknown-proxy walk (heartbeat) failed " + sweepErr.getMessage());
        }
        // This can overwrite a "job poll error" set by the other loop.
        setConnectorStatus("heartbeat ok");
        LOG.fine("VALSARIX heartbeat ok (box_id=" + boxId + ")");
      }
      catch (Exception e)
      {
        setConnectorStatus("heartbeat error");
        LOG.log(Level.WARNING, "VALSARIX heartbeat error (non-fatal, loop continues)", e);
      }
    }, delaySec, delaySec, TimeUnit.SECONDS);
    LOG.info("VALSARIX recurring heartbeat loop started (intervalSec=" + delaySec + ", box_id=" + boxId + ")");
  }

  /** Starts {@code jobs/next} polling (idempotent). Dispatches to {@link JobDispatcher} when a handler exists. */
  private void startJobPollingLoop(final String boxId)
  {
    // A non-null executor means polling is already running.
    if (jobPollExecutor != null)
    {
      return;
    }
    if (saasEdgeApi == null)
    {
      return;
    }
    int intervalSec = getJobPollIntervalSec();
    // For example, a setting of 2 becomes 5, and 10 stays 10.
    if (intervalSec < 5)
    {
      intervalSec = 5;
    }
    ThreadFactory tf = r ->
    {
      Thread t = new Thread(r, "valsarix-job-poll");
      t.setDaemon(true);
      return t;
    };
    jobPollExecutor = Executors.newSingleThreadScheduledExecutor(tf);
    final int delaySec = intervalSec;
    // Fixed delay means a slow job delays the next poll rather than overlapping with it on the
    // single thread.
    jobPollFuture = jobPollExecutor.scheduleWithFixedDelay(() ->
    {
      try
      {
        LOG.fine("VALSARIX jobs/next polling...");
        EdgeJob job = saasEdgeApi.pollNextJob();
        // This return leaves the whole task, so the COV walk and proxy sweep below run only on
        // ticks that fetched a job or hit an exception.
        if (job == null)
        {
          LOG.fine("VALSARIX jobs/next: no job");
          return;
        }
        LOG.info("VALSARIX jobs/next parsed job id=" + job.getJobId() + " type=" + job.getJobType());
        final JobResult result;
        // Known job types are dispatched; unknown ones still get a failed result, so every fetched
        // job has a result submitted.
        if (jobDispatcher.hasHandler(job.getJobType()))
        {
          LOG.info("VALSARIX jobs/next: dispatching " + jobDispatchLogLabel(job.getJobType()) +
            " job_type=" + job.getJobType() + " id=" + job.getJobId());
          result = jobDispatcher.dispatch(job);
          LOG.info("VALSARIX jobs/next: " + jobDispatchLogLabel(job.getJobType()) +
            " result_status=" + result.wireResultStatus());
        }
        else
        {
          LOG.info("VALSARIX jobs/next: no handler for job_type=" + job.getJobType() + " id=" + job.getJobId());
          result = JobResult.failedNoDispatchForJobType(job.getJobType());
        }
        // If submitting throws, the catch below sets "job poll error" and the COV walk and sweep
        // still run.
        saasEdgeApi.submitResult(job.getJobId(), job.getJobType(), result);
        LOG.info("VALSARIX jobs/next: result submitted id=" + job.getJobId() + " result_status=" + result.wireResultStatus());
      }
      catch (Exception e)
      {
        // The status stays at "job poll error" until another stage sets a new one, such as the
        // next successful heartbeat tick.
        setConnectorStatus("job poll error");
        LOG.log(Level.WARNING, "VALSARIX jobs/next poll failed (non-fatal, loop continues)", e);
      }
      // After job handling, walk one existing COV subscription per tick.
      try
      {
        CovSubscribePacer.walkOneExisting();
      }
      catch (Throwable covWalkErr)
      {
        LOG.warning("VALSARIX COV walk failed " + covWalkErr.getMessage());
      }
      // Unknown proxy sweep runs last, after job and COV work.
      try
      {
        UnknownProxySweeper.walkOne(ownershipRegistry);
      }
      catch (Throwable sweepErr)
      {
        LOG.warning("VALSARIX unknown-proxy walk failed " + sweepErr.getMessage());
      }
    }, delaySec, delaySec, TimeUnit.SECONDS);
    LOG.info("VALSARIX jobs/next polling loop started (intervalSec=" + delaySec + ", box_id=" + boxId + ")");
  }

  // Only API_READY lets the start continue; the other two differ only in the status text and log
  // they produce.
  private enum SaasApiInitOutcome
  {
    CONFIG_INCOMPLETE,
    API_READY,
    API_ERROR
  }

  /**
   * Constructs {@link SaasEdgeApi} when SaaS URL and Edge Box UID are present.
   * Does not call HTTP; Bearer token may be empty until configured.
   */
  private SaasApiInitOutcome initializeSaasApiClient()
  {
    // Resetting first means every early return leaves both clients null, which the loop starters
    // and config pull check for.
    saasEdgeHttpClient = null;
    saasEdgeApi = null;

    String baseUrl = getSaasBaseUrl() == null ? "" : getSaasBaseUrl().trim();
    String edgeUid = getEdgeBoxUid() == null ? "" : getEdgeBoxUid().trim();
    String apiToken = getSaasApiToken() == null ? "" : getSaasApiToken().trim();

    // All missing names are collected, so one warning lists both settings when both are blank.
    List<String> missing = new ArrayList<>();
    if (baseUrl.isEmpty())
    {
      missing.add("saasBaseUrl");
    }
    if (edgeUid.isEmpty())
    {
      missing.add("edgeBoxUid");
    }
    if (!missing.isEmpty())
    {
      setConnectorStatus("config incomplete");
      LOG.warning("VALSARIX connector config incomplete: missing " + String.join(", ", missing));
      return SaasApiInitOutcome.CONFIG_INCOMPLETE;
    }
    // A blank token only warns; the client is still built and requests go out without working
    // authentication.
    if (apiToken.isEmpty())
    {
      LOG.warning("VALSARIX connector: saasApiToken is blank; SaaS authentication may fail until configured");
    }

    try
    {
      // Building the client sends no request; a failure here is a construction error, not a
      // network error.
      saasEdgeHttpClient = new SaasEdgeHttpClient(baseUrl, getSaasApiToken(), getHttpTimeoutSec());
      saasEdgeApi = new SaasEdgeApi(saasEdgeHttpClient, edgeUid);
      setConnectorStatus("api ready");
      LOG.info("VALSARIX SaaS API client constructed (httpTimeoutSec=" + getHttpTimeoutSec() +
        ", tokenPresent=" + !apiToken.isEmpty() + ")");
      return SaasApiInitOutcome.API_READY;
    }
    catch (Exception e)
    {
      // Cleared again so a half-built client is never left in place after an exception.
      saasEdgeHttpClient = null;
      saasEdgeApi = null;
      setConnectorStatus("api error");
      LOG.log(Level.SEVERE, "VALSARIX SaaS API client construction failed", e);
      return SaasApiInitOutcome.API_ERROR;
    }
  }

  /**
   * Cancels the loops, shuts down the executors inside a privileged block
   * (interrupting worker threads may need permissions the caller lacks),
   * and saves the ownership registry.
   */
  @Override
  public void serviceStopped()
    throws Exception
  {
    // Cancelling with true interrupts a task that is running now, so an in-flight heartbeat or
    // poll may stop partway.
    if (jobPollFuture != null)
    {
      jobPollFuture.cancel(true);
      jobPollFuture = null;
    }
    if (heartbeatFuture != null)
    {
      heartbeatFuture.cancel(true);
      heartbeatFuture = null;
    }
    // The privileged block wraps only the executor shutdown, for the reason given in the method
    // comment above.
    AccessController.doPrivileged(new PrivilegedAction<Void>()
    {
      @Override
      public Void run()
      {
        if (jobPollExecutor != null)
        {
          jobPollExecutor.shutdownNow();
        }
        if (heartbeatExecutor != null)
        {
          heartbeatExecutor.shutdownNow();
        }
        return null;
      }
    });
    // A tick still running, such as an unknown-proxy sweep, is waited for before the registry
    // is saved below.
    if (jobPollExecutor != null) jobPollExecutor.awaitTermination(30, TimeUnit.SECONDS);
    if (heartbeatExecutor != null) heartbeatExecutor.awaitTermination(30, TimeUnit.SECONDS);
    // Nulling the executors lets a later serviceStarted create new loops, since both starters
    // return early while these are non-null.
    jobPollExecutor = null;
    heartbeatExecutor = null;
    saasEdgeHttpClient = null;
    saasEdgeApi = null;
    jobDispatcher = null;
    sandboxGuard = null;
    sandboxResolver = null;
    // The registry is saved after the loops stop, so no scheduler task is touching it during the
    // save; a save failure is only logged.
    if (ownershipRegistry != null)
    {
      try
      {
        ownershipRegistry.save();
      }
      catch (Exception e)
      {
        LOG.log(Level.WARNING, "VALSARIX ownership registry save on stop failed", e);
      }
      ownershipRegistry = null;
    }
    setConnectorStatus("stopped");
    LOG.info("VALSARIX connector service stopped");
    // The base stop runs last, after this service has released its own resources.
    super.serviceStopped();
  }

  /**
   * Builds the heartbeat metadata JSON, including the BACnet network snapshot.
   */
  private String buildHeartbeatMetadata()
  {
    // The snapshot is read fresh on every call, and a null sandbox root is sent as "".
    return SimpleJson.object()
      .put("platform", "niagara")
      .put("connector_type", "niagara")
      .put("sandbox_root", getSandboxRoot() == null ? "" : getSandboxRoot())
      .putRaw("bacnet_aws", SupervisorNetworkStore.heartbeatSnapshotJson())
      .build();
  }

  /**
   * Pulls config from SaaS and applies it through the supervisor network store.
   * Returns true on success or when unchanged, false on failure.
   */
  private boolean pullAndApplyConfig()
  {
    // Returns false before startup has built the API, and again after stop.
    if (saasEdgeApi == null)
    {
      return false;
    }
    // Sends the last applied revision, -1 before any revision has been received, and a null
    // response counts as failure.
    String resp = saasEdgeApi.pullConfig(lastConfigRevision);
    if (resp == null)
    {
      return false;
    }
    // If SaaS says unchanged, keep the current local config.
    Boolean unchanged = SimpleJson.getBoolean(resp, "unchanged");
    // If a response has "config_revision": 7 but no "revision", rev becomes 7.
    Integer rev = SimpleJson.getInt(resp, "revision");
    if (rev == null)
    {
      // Fall back to the alternate key name.
      rev = SimpleJson.getInt(resp, "config_revision");
    }
    // When the backend reports no change, nothing is applied, but the revision is still recorded
    // if one was given.
    if (Boolean.TRUE.equals(unchanged))
    {
      if (rev != null)
      {
        lastConfigRevision = rev;
      }
      return true;
    }
    // If applying fails, lastConfigRevision is not changed, so the next pull sends the old
    // revision and the config is tried again.
    try
    {
      SupervisorNetworkStore.applyFromSaasConfig(resp);
      if (rev != null)
      {
        lastConfigRevision = rev;
      }
      // If the response had no revision, this logs the previous value, or -1 before any revision
      // has been received.
      LOG.info("VALSARIX config applied revision=" + lastConfigRevision);
      return true;
    }
    catch (Exception e)
    {
      LOG.log(Level.WARNING, "VALSARIX config apply failed", e);
      return false;
    }
  }

  /** Short label for job dispatch logs. */
  private static String jobDispatchLogLabel(String jobType)
  {
    // The null check must come first, because a switch on a null String throws.
    if (jobType == null || jobType.isEmpty())
    {
      return "unknown";
    }
    // Known types map to a short suffix, so "niagara.deploy_sync_px" logs as "sync_px"; any other
    // type is returned unchanged.
    switch (jobType)
    {
      case "niagara.deploy_sync_device":
        return "sync_device";
      case "niagara.deploy_create_proxy_point":
        return "create_proxy_point";
      case "niagara.deploy_sync_point":
        return "sync_point";
      case "niagara.deploy_sync_px":
        return "sync_px";
      case "niagara.deploy_delete_owned":
        return "delete_owned";
      case "niagara.deploy_delete_bacnet_object":
        return "delete_bacnet_object";
      case "niagara.deploy_ensure_bacnet_network":
        return "ensure_bacnet_network";
      case "niagara.deploy_discover_bacnet_devices":
        return "discover_bacnet_devices";
      case "niagara.deploy_import_bacnet_device":
        return "import_bacnet_device";
      case "niagara.deploy_import_bacnet_point":
        return "import_bacnet_point";
      default:
        return jobType;
    }
  }
}
