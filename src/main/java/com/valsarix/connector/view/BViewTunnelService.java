/*
 * Runs a managed cloudflared child process that publishes the station's own HTTPS web origin, and
 * keeps retrying through any failure until the service is stopped or disabled. A single-thread
 * scheduler runs one cycle at a time. Each cycle discovers the HTTPS port, downloads and
 * hash-verifies the binary, and posts a health check-in whose reply may authorize launch for the
 * current origin; it then launches the child if that is allowed. A second scheduler recomputes the
 * operator-visible status and error every five seconds from shared volatile fields. A generation
 * counter is bumped by stop, enable changes, port overrides and imports, so an in-flight cycle can
 * tell that it is stale and stop rescheduling.
 */
package com.valsarix.connector.view;

import com.valsarix.connector.util.ValsarixVersion;
import com.valsarix.connector.util.NiagaraSystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * valsarix View (remote access) cloudflared connector with silent, idempotent
 * recovery: it probes the loopback HTTPS origin and verifies the portal has
 * acknowledged the current HTTPS origin before launching the managed
 * cloudflared child, retains it while healthy, and automatically restarts it
 * after disappearance, readiness failure, or binding-port change. Errors are
 * redacted plain-text diagnostics.
 *
 * Once Enabled every background attempt is bounded. DNS, TLS, provisioning,
 * portal, child-process, and local-origin failures reschedule without taking
 * the service permanently offline; only completed stop/disable cancels retry.
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(name = "viewEnabled", type = "boolean", defaultValue = "false"),
    @NiagaraProperty(name = "httpsPortOverride", type = "int", defaultValue = "0"),
    @NiagaraProperty(name = "hostname", type = "String", defaultValue = "", flags = 1),
    @NiagaraProperty(name = "viewStatus", type = "String", defaultValue = "stopped", flags = 1),
    @NiagaraProperty(name = "lastError", type = "String", defaultValue = "", flags = 1),
    @NiagaraProperty(name = "lastCheckIn", type = "String", defaultValue = "", flags = 1),
    @NiagaraProperty(name = "effectiveOrigin", type = "String", defaultValue = "", flags = 1),
    @NiagaraProperty(name = "binaryPath", type = "String", defaultValue = "", flags = 1),
    @NiagaraProperty(name = "storageDiag", type = "String", defaultValue = "", flags = 1),
    @NiagaraProperty(name = "tunnelToken", type = "baja:Password", defaultValue = "", flags = 4),
    @NiagaraProperty(name = "apiToken", type = "baja:Password", defaultValue = "", flags = 4),
    @NiagaraProperty(name = "deviceUuid", type = "String", defaultValue = "", flags = 1),
    @NiagaraProperty(name = "healthUrl", type = "String", defaultValue = "", flags = 5)
})
public class BViewTunnelService extends BAbstractService
{
    private static final Logger LOG = Logger.getLogger(BViewTunnelService.class.getName());

    /** Loopback-only cloudflared metrics endpoint; not site configuration. */
    private static final int METRICS_PORT = 20813;
    // Passed to HealthHttp as the check-in timeout for each health POST.
    private static final int HTTP_TIMEOUT_SEC = 20;
    // Capacity of the output ring; when full, drainOutput drops the oldest line before adding a
    // new one.
    private static final int OUTPUT_LINES = 200;

    /* ================= Slots ================= */

    /** Opt-in master switch (default false). While false and disabled → stopped. */
    public static final Property viewEnabled = newProperty(0, false, null);
    public boolean getViewEnabled() { return getBoolean(viewEnabled); }
    public void setViewEnabled(boolean v) { setBoolean(viewEnabled, v, null); }

    /** 0 = discover from BWebService HTTPS binding; else explicit override. */
    public static final Property httpsPortOverride = newProperty(0, 0, null);
    public int getHttpsPortOverride() { return getInt(httpsPortOverride); }
    public void setHttpsPortOverride(int v) { setInt(httpsPortOverride, v, null); }

    // Used three ways: as identity when a re-import is compared, in the health body, and as the
    // Host header of the loopback probe.
    public static final Property hostname = newProperty(1, "", null);
    public String getHostname() { return getString(hostname); }
    public void setHostname(String v) { setString(hostname, v, null); }

    // Only ever set to "stopped", "connecting" or "up" by this class.
    public static final Property viewStatus = newProperty(
        1, "stopped", null);
    public String getViewStatus() { return getString(viewStatus); }
    public void setViewStatus(String v) { setString(viewStatus, v, null); }

    // While enabled, refreshStatus rewrites this every five seconds, so messages written directly
    // by import or reinstall are soon replaced by the composed status.
    public static final Property lastError = newProperty(1, "", null);
    public String getLastError() { return getString(lastError); }
    public void setLastError(String v) { setString(lastError, v, null); }

    // UTC timestamp from now(), set only when a health POST returns status 200.
    public static final Property lastCheckIn = newProperty(1, "", null);
    public String getLastCheckIn() { return getString(lastCheckIn); }
    public void setLastCheckIn(String v) { setString(lastCheckIn, v, null); }

    // Set on every cycle that resolves a valid port; it is not cleared when HTTPS later becomes
    // unavailable.
    public static final Property effectiveOrigin = newProperty(1, "", null);
    public String getEffectiveOrigin() { return getString(effectiveOrigin); }
    public void setEffectiveOrigin(String v) { setString(effectiveOrigin, v, null); }

    /** Absolute path of the verified cloudflared binary (diagnostics). */
    public static final Property binaryPath = newProperty(1, "", null);
    public String getBinaryPath() { return getString(binaryPath); }
    public void setBinaryPath(String v) { setString(binaryPath, v, null); }

    // Output of describeStorage, refreshed at start and after every ensureBinary call.
    public static final Property storageDiag = newProperty(1, "", null);
    public String getStorageDiag() { return getString(storageDiag); }
    public void setStorageDiag(String v) { setString(storageDiag, v, null); }

    /** Cloudflare tunnel credential from the .valsarix import; never logged. */
    public static final Property tunnelToken = newProperty(
        4, BPassword.make(""), null);
    public BPassword getTunnelToken() { return (BPassword) get(tunnelToken); }
    public void setTunnelToken(BPassword v) { set(tunnelToken, v); }

    /** API token from the .valsarix import, used for the health_url check-ins. */
    public static final Property apiToken = newProperty(
        4, BPassword.make(""), null);
    public BPassword getApiToken() { return (BPassword) get(apiToken); }
    public void setApiToken(BPassword v) { set(apiToken, v); }

    // Compared with an imported file's value; a mismatch stops the running child before the new
    // identity is stored.
    public static final Property deviceUuid = newProperty(5, "", null);
    public String getDeviceUuid() { return getString(deviceUuid); }
    public void setDeviceUuid(String v) { setString(deviceUuid, v, null); }

    public static final Property healthUrl = newProperty(
        5, "", null);
    public String getHealthUrl() { return getString(healthUrl); }
    public void setHealthUrl(String v) { setString(healthUrl, v, null); }

    /* ================= Actions ================= */

    /** Parse & apply a .valsarix bundle from a file path. */
    public static final Action importValsarix = newAction(0, BString.make(""), null);
    public void importValsarix(BString filePath) { invoke(importValsarix, filePath, null); }
    // A null argument is treated as an empty path, which doImport rejects with a message instead
    // of throwing.
    public void doImportValsarix(BString filePath) {
        doImport(filePath == null ? "" : filePath.getString());
    }

    /**
     * Diagnostics: force a verified re-download of the cloudflared binary into
     * the shared store.
     */
    public static final Action reinstallBinary = newAction(0, null);
    public void reinstallBinary() { invoke(reinstallBinary, null, null); }
    public void doReinstallBinary() {
        // When the service is running, the task goes onto the same single-thread scheduler as the
        // cycle, so a reinstall never overlaps a cycle; otherwise it runs on the caller's thread.
        final ScheduledExecutorService s = sched;
        Runnable run = () -> {
            File target = binaryFile();
            // downloadInstall forces a fresh fetch even when a file is present, unlike the
            // ensureInstalled call used by the regular cycle.
            CloudflaredInstaller.Result res = AccessController.doPrivileged(
                (PrivilegedAction<CloudflaredInstaller.Result>) () ->
                    CloudflaredInstaller.downloadInstall(target,
                        "https://downloads.vendor.example/downloads/cloudflared/2026.10.4/cloudflared-linux-arm64",
                        CloudflaredRelease.SHA256,
                        CloudflaredInstaller.HTTPS));
            setLastError("reinstall: " + res.message);
            // A failed reinstall still counts as ready if the existing file passes the pre-exec
            // hash check, so a network error does not block an intact binary.
            binaryReady = res.ok || CloudflaredInstaller.verifyBeforeExec(
                target, CloudflaredRelease.SHA256);
            // Clearing the download backoff stops the next cycle from waiting out a deadline left
            // by earlier failures.
            if (binaryReady) { binaryError = ""; recovery.download.reset(); }
            LOG.info("BViewTunnelService: reinstall " + res.message);
        };
        if (s != null) s.execute(run); else run.run();
    }

    public static final Type TYPE = Sys.loadType(BViewTunnelService.class);

    @Override
    public Type getType() { return TYPE; }

    @Override
    public Type[] getServiceTypes() { return new Type[] { TYPE }; }

    /* ================= Runtime (non-property) state ================= */

    private volatile ScheduledExecutorService sched;
    /** Periodic readiness/status probe. */
    private volatile ScheduledExecutorService monitor;
    // At most one pending cycle exists; it is only replaced under the lock of scheduleCycle and
    // cancelCycle.
    private volatile ScheduledFuture<?> cycleFuture;
    private volatile boolean stopping;
    // The single owned process handle. It stays set when a stop attempt leaves the process alive,
    // which blocks a duplicate launch.
    private volatile Process child;
    private volatile boolean binaryReady;
    // Written by refreshStatus from the metrics probe and read by runCycle to decide when to clear
    // the child backoff; launch and stop reset it to false.
    private volatile boolean childReady;
    private volatile long startedAtMs;   // epoch millis, for uptimeSeconds()
    // Origin string the portal has authorized, or empty. refreshStatus counts the origin as
    // applied only when the current port's origin equals this value.
    private volatile String acknowledgedOrigin = "";
    // Each error field belongs to one stage; refreshStatus picks from these and joins them into
    // lastError.
    private volatile String binaryError = "", healthError = "";
    private volatile String originError = "Waiting for portal HTTPS origin acknowledgement";
    private volatile String processError = "", configurationError = "";
    private volatile String cycleError = "";
    // Bumped by every event that invalidates the current target. Cycles capture it and stop
    // rescheduling once it differs.
    private volatile long generation;
    // Set by start, enable and import; the next runCycle consumes it and clears all backoff
    // deadlines.
    private volatile boolean resetRecovery = true;
    // Holds the download, child and health backoff deadlines and the origin-acknowledgement
    // decision.
    private final ViewRecovery recovery = new ViewRecovery();
    // Touched only on the scheduler thread, to log cycle warnings at most once a minute.
    private long lastCycleWarningMs;
    // Monotonic launch time, used for the 60-second stability window that resets the child
    // backoff.
    private long childStartedMonoMs;
    // Shared between the drain thread, launchChild and outputTail; every access synchronizes on
    // the deque itself.
    private final Deque<String> output = new ArrayDeque<>();

    /* ================= Lifecycle ================= */

    @Override
    public void serviceStarted() throws Exception
    {
        super.serviceStarted();
        stopping = false;
        // A new generation makes any cycle left over from an earlier run stale before new work is
        // scheduled.
        generation++;
        resetRecovery = true;
        acknowledgedOrigin = "";
        binaryReady = false;
        // Daemon threads so these schedulers never keep the JVM alive on their own.
        sched = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ViewTunnel-scheduler");
            t.setDaemon(true);
            return t;
        });
        // Publish where the binary lives + storage diagnostics (visible in the
        // operator instead of only the log).
        setBinaryPath(binaryFile().getAbsolutePath());
        setStorageDiag(describeStorage());
        // Migration runs before cleanup so the old copy is still there to copy from before
        // cleanupLegacyBinary handles the legacy location.
        migrateOldBinary();
        cleanupStorage();

        // Periodic status probe: re-evaluates whether cloudflared is actually
        // up, independent of the phase the main cycle is in.
        monitor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ViewTunnel-readiness");
            t.setDaemon(true);
            return t;
        });
        // The try/catch matters: a task passed to scheduleWithFixedDelay that throws gets no
        // further runs, which would freeze the displayed status.
        monitor.scheduleWithFixedDelay(() -> {
            try { refreshStatus(); }
            catch (Exception e) {
                if (!stopping && getViewEnabled()) {
                    setViewStatus("connecting");
                    setLastError("Readiness probe failed (" + e.getClass().getSimpleName() + "); will retry");
                }
            }
        }, ViewRecovery.TICK_MS, ViewRecovery.TICK_MS, TimeUnit.MILLISECONDS);

        // Both schedulers stay running while disabled; enabling later through changed() schedules
        // the first cycle.
        if (!getViewEnabled())
        {
            setViewStatus("stopped");
            LOG.info("BViewTunnelService: disabled.");
            return; // disabled: no cycle is scheduled
        }
        setViewStatus("connecting");
        scheduleCycle(0L);
    }

    @Override
    public void serviceStopped() throws Exception
    {
        // stopping is set first so the monitor and any running cycle stop relaunching or rewriting
        // status during teardown.
        stopping = true;
        generation++;         // orphan any in-flight cycle before tearing down
        // The nested finally blocks make sure both executors shut down, the final status is set
        // and super runs even if stopChild or cancelCycle throws.
        try { stopChild("service stopped"); }
        finally {
            try {
                cancelCycle();
                // Read-and-null, so other code that checks these fields sees the service as
                // stopped at once.
                ScheduledExecutorService m = monitor; monitor = null;
                if (m != null) {
                    AccessController.doPrivileged((PrivilegedAction<Void>) () -> { m.shutdownNow(); return null; });
                }
            } finally {
                ScheduledExecutorService s = sched; sched = null;
                if (s != null) {
                    // shutdownNow also interrupts a running cycle or probe task.
                    AccessController.doPrivileged((PrivilegedAction<Void>) () -> { s.shutdownNow(); return null; });
                }
                setViewStatus("stopped");
                super.serviceStopped();
            }
        }
    }

    @Override
    public void changed(Property p, Context cx)
    {
        super.changed(p, cx);
        // Property changes made while starting up, after stop, or during teardown are ignored.
        if (sched == null || stopping) return; // guard startup/stop property noise
        if (p == viewEnabled)
        {
            // Either direction orphans an in-flight cycle, whose active() check then fails.
            generation++;
            if (getViewEnabled()) {
                // Re-enabling starts from fresh backoffs and withdraws any earlier origin
                // acknowledgement.
                resetRecovery = true;
                acknowledgedOrigin = "";
                setViewStatus("connecting");
                scheduleCycle(0L);
            } else {
                // The pending cycle is cancelled first so it cannot relaunch the child after it is
                // stopped.
                cancelCycle();
                stopChild("disabled");
                setViewStatus("stopped");
            }
        }
        else if (p == httpsPortOverride && getViewEnabled())
        {
            // Origin changed → withdraw the old acknowledgement immediately and
            // make a fresh current-generation origin report before relaunch.
            generation++;
            // The running child is left alone, but refreshStatus reports the origin as not applied
            // until the portal acknowledges the new port. A change while disabled does nothing
            // here, and the next enable recomputes the port.
            acknowledgedOrigin = "";
            scheduleCycle(0L);
        }
    }

    /* ================= File import ================= */

    private void doImport(String pathOrEmpty) {
        // Surrounding whitespace is trimmed; an empty path sets an error and changes nothing.
        String path = pathOrEmpty == null ? "" : pathOrEmpty.trim();
        if (path.isEmpty()) {
            setLastError("importValsarix: provide the .valsarix file path");
            return;
        }
        try {
            // Read with module privileges; null when missing or unreadable.
            // Any read failure, including a missing or non-regular file, returns null, so every
            // case gets the same "cannot read" message.
            String json = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
                try {
                    File f = new File(path);
                    if (!f.isFile()) return null;
                    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                } catch (Exception e) { return null; }
            });
            if (json == null) {
                setLastError("importValsarix: cannot read file: " + path);
                return;
            }
            // parse throws Invalid for a rejected bundle, and this happens before any property is
            // changed, so the stored configuration stays as it was.
            ValsarixTunnelFile f = ValsarixTunnelFile.parse(json);
            // Compared against trimmed stored values. With empty stored values, as on a first
            // import, this always counts as a change.
            boolean identityChanged = !f.deviceUuid.equals(getDeviceUuid().trim())
                || !f.hostname.equals(getHostname().trim());
            if (identityChanged) {
                // Only a changed device or hostname stops the child; a token-only re-import leaves
                // the current process running.
                stopChild("re-import: device/hostname changed");
                setViewStatus(getViewEnabled() ? "connecting" : "stopped");
            }
            setTunnelToken(BPassword.make(f.tunnelToken));
            setApiToken(BPassword.make(f.apiToken));
            setDeviceUuid(f.deviceUuid);
            setHostname(f.hostname);
            setHealthUrl(f.healthUrl);
            // The new generation orphans any in-flight cycle, and resetRecovery makes the next one
            // clear all deadlines for the new identity.
            generation++;
            resetRecovery = true;
            acknowledgedOrigin = "";
            setLastError("");
            LOG.info("BViewTunnelService: imported .valsarix for host=" + f.hostname
                + " identityChanged=" + identityChanged + " (tokens stored, not logged)");
            // Best-effort: remove the source file so tokens don't linger on disk.
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                try { Files.deleteIfExists(new File(path).toPath()); }
                catch (Exception ignore) {}
                return null;
            });
            // Scheduled only when running and enabled; otherwise the next start or enable picks up
            // the new values. Exceptions other than Invalid propagate to the action caller.
            if (getViewEnabled() && sched != null) scheduleCycle(0L);
        } catch (ValsarixTunnelFile.Invalid ex) {
            setLastError("importValsarix rejected: " + ex.getMessage());
            LOG.warning("BViewTunnelService: .valsarix rejected: " + ex.getMessage());
        }
    }

    /* ================= Core cycle ================= */

    /** One managed retry loop; replacing it prevents any overlapping cycle. */
    private synchronized void scheduleCycle(long delayMs) {
        // Synchronized with cancelCycle so cancel-then-schedule is atomic; a negative delay is
        // clamped to zero.
        ScheduledExecutorService s = sched;
        if (s == null || stopping) return;
        cancelCycle();
        cycleFuture = s.schedule(this::runCycleSafely, Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
    }
    private synchronized void cancelCycle() {
        // cancel(false) does not interrupt a cycle that is already running; that cycle stops
        // through its generation check.
        ScheduledFuture<?> f = cycleFuture; cycleFuture = null; if (f != null) f.cancel(false);
    }
    private void runCycleSafely() {
        if (stopping || !getViewEnabled()) return;
        // Captured once, so every later active() check compares against the generation this run
        // began under.
        final long expectedGeneration = generation;
        // The next run is 5 s after success and 20 s after an exception.
        long next = ViewRecovery.TICK_MS;
        try { runCycle(expectedGeneration); cycleError = ""; }
        catch (Exception e) {
            cycleError = "View recovery: " + e.getClass().getSimpleName() + "; will retry";
            next = 20000L;
            long now = monoMs();
            // Warnings are limited to one per minute; with a failure every 20 s, about one in
            // three is logged with its stack trace.
            if (now - lastCycleWarningMs >= 60000L) {
                lastCycleWarningMs = now;
                LOG.log(Level.WARNING, "BViewTunnelService: cycle error; retrying", e);
            }
        } finally {
            // A stale cycle ends without rescheduling; whatever bumped the generation has already
            // scheduled a new cycle, or cancelled it on disable.
            if (active(expectedGeneration)) scheduleCycle(next);
        }
    }
    private boolean active(long expectedGeneration) {
        return !stopping && getViewEnabled() && generation == expectedGeneration;
    }
    // Based on nanoTime, so every backoff deadline ignores wall-clock changes.
    private static long monoMs() { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()); }

    private void runCycle(long expectedGeneration)
    {
        // Consumed on the scheduler thread. Deadlines and stage errors left from an earlier target
        // would otherwise delay or mislabel the new one.
        if (resetRecovery) {
            // A newly supplied identity/token/hostname/origin/enable resets every
            // pending deadline; stale timers belong only to the prior target.
            recovery.reset();
            resetRecovery = false;
            acknowledgedOrigin = "";
            binaryError = ""; healthError = "";
            processError = "";
            originError = "Waiting for portal HTTPS origin acknowledgement";
        }
        // A null result means HTTPS is off or cannot be read, so the child is stopped because it
        // has no origin to serve.
        int[] httpsPortBox = discoverHttpsPort();
        if (httpsPortBox == null) {
            stopChild("HTTPS unavailable");
            configurationError = "Prerequisite: station WebService HTTPS is not enabled"; acknowledgedOrigin = "";
            // Reporting an empty origin tells the recovery state the previous origin is gone.
            recovery.observeOrigin("");
            return;
        }
        // A negative result means neither the override nor the discovered port is usable.
        int effective = ViewOrigin.effectivePort(getHttpsPortOverride(), httpsPortBox[0]);
        if (effective < 0) {
            configurationError = "Prerequisite: no valid HTTPS port (override/discovered out of range)"; acknowledgedOrigin = "";
            recovery.observeOrigin("");
            return;
        }
        ViewOrigin origin = ViewOrigin.of(effective);
        setEffectiveOrigin(origin.service);
        recovery.observeOrigin(origin.service);
        // recovery decides, from its acknowledgement state, whether this exact origin is
        // authorized; otherwise the acknowledged origin is cleared.
        acknowledgedOrigin = recovery.launchAuthorized() ? origin.service : "";

        String uuid = getDeviceUuid().trim(), host = getHostname().trim();
        String hUrl = getHealthUrl().trim(), apiTok = plain(getApiToken());
        // Checked after the origin is resolved, so the effective origin is shown even before any
        // bundle is imported.
        if (uuid.isEmpty() || host.isEmpty() || hUrl.isEmpty() || apiTok.isEmpty()) {
            configurationError = "Prerequisite: import a valid .valsarix file (device/tokens/health_url)";
            return;
        }
        configurationError = "";

        // Retry the artifact independently of health. Metadata is sent even if
        // this remains unavailable, so a corrupt/partial cloudflared cannot
        // erase the operator's HTTPS origin authorization.
        if (!binaryReady && recovery.download.due(monoMs())) {
            ensureBinary();
            if (binaryReady) recovery.download.reset();
            else recovery.download.fail(monoMs());
        }
        // Re-checked after each slow step so a cycle orphaned meanwhile does no further work.
        if (!active(expectedGeneration)) return;

        if (recovery.healthDue(monoMs())) reportHealth(origin, uuid, host, hUrl, apiTok);
        if (!active(expectedGeneration)) return;
        // Re-evaluated because the health reply just handled may have authorized or withdrawn the
        // origin.
        acknowledgedOrigin = recovery.launchAuthorized() ? origin.service : "";

        // Launch exactly the verified binary; its absence leaves launch blocked
        // without spinning, and returns through the normal download retry.
        if (binaryReady && recovery.launchAuthorized() && !isChildAlive() && recovery.child.due(monoMs())) {
            // The failure is recorded before launching, so the next launch waits out a backoff
            // whether this attempt returns early, crashes, or works; only the stability check
            // below clears it.
            recovery.child.fail(monoMs());
            launchChild(expectedGeneration);
        }
        // A child that stays alive and ready for 60 s clears the child backoff; one that crashes
        // after 30 s keeps the growing delay.
        if (isChildAlive() && monoMs() - childStartedMonoMs >= ViewRecovery.STABLE_CHILD_MS
                && childReady) {
            recovery.child.reset();
        }
    }

    private void reportHealth(ViewOrigin origin, String uuid, String host, String hUrl, String apiTok) {
        boolean running = isChildAlive();
        // A child that is not running is never probed and counts as not ready.
        boolean ready   = running && probeReady();   // OS-level check against cloudflared metrics
        try {
            String metadata = NiagaraSystemInfo.metadata();
            String body = HealthProtocol.body(uuid, host, running, ready, uptimeSeconds(),
                ValsarixVersion.getRuntimeModuleVersion(BViewTunnelService.class),
                origin, metadata);
            HealthHttp http = new HealthHttp(hUrl, apiTok, HTTP_TIMEOUT_SEC);
            HealthHttp.Response r = http.post(body);
            LOG.fine("BViewTunnelService: health HTTP " + r.status + " meta=" + metadata);
            // Only status 200 counts as a check-in; any other status goes to healthFailed for
            // backoff, and the stored configuration is left untouched.
            if (r.status == 200) {
                setLastCheckIn(now());
                healthError = "";
                // The origin-apply field of the reply is turned into a decision, which sets the
                // origin message shown in refreshStatus. Exceptions other than IOException reach
                // runCycleSafely as a cycle error.
                HealthProtocol.Decision d = recovery.healthResponse(
                    HealthProtocol.parseOriginApply(r.body), monoMs());
                // Do not clear the previous diagnostic until the current body
                // has authorized the HTTPS origin; success is still not service-up.
                switch (d) {
                    case LAUNCH: originError = ""; break;
                    case OLDER_PORTAL: originError = "Portal HTTPS origin support required; will retry"; break;
                    case FAILED_RETRY: originError = "Portal origin apply failed; will retry"; break;
                    default: originError = "Waiting for portal to apply the current HTTPS origin"; break;
                }
            } else {
                healthError = "Health HTTP " + r.status + "; will retry (configuration preserved)";
                recovery.healthFailed(monoMs());
            }
        } catch (IOException e) {
            healthError = "Health " + networkReason(e) + "; will retry (configuration preserved)";
            recovery.healthFailed(monoMs());
        }
    }

    // Maps the exception to a short phrase; the fallback uses only the class name, so no message
    // text (which might contain the URL) reaches lastError.
    private static String networkReason(IOException e) {
        if (e instanceof UnknownHostException) return "DNS resolution failed";
        if (e instanceof SocketTimeoutException) return "network timeout";
        if (e instanceof ConnectException) return "connection failed";
        return "request failed (" + e.getClass().getSimpleName() + ")";
    }

    /* ================= Status refresh ================= */

    private void refreshStatus()
    {
        // Probes and error text are skipped completely while stopping or disabled.
        if (stopping || !getViewEnabled()) { setViewStatus("stopped"); return; }
        // A configuration error takes priority: it keeps the status from being "up" and no other
        // reason replaces it.
        String error = configurationError;
        int[] discovered = discoverHttpsPort();
        // A port of -1 means HTTPS is off, and that makes both applied and loopback false.
        int port = discovered == null ? -1 : ViewOrigin.effectivePort(
            getHttpsPortOverride(), discovered[0]);
        // Uses the port as it is now, so a port change shows as not applied at once, before the
        // next cycle runs.
        boolean applied = port > 0 && ViewOrigin.of(port).service.equals(acknowledgedOrigin);
        boolean alive   = isChildAlive();
        boolean ready   = alive && probeReady();     // OS-level: cloudflared metrics endpoint
        // Published for runCycle's 60-second stability check.
        childReady = ready;
        // The loopback probe runs only while the child is alive.
        boolean loopback = port > 0 && alive
            && localHttpsProbe(port, getHostname().trim());
        boolean up = CloudflaredSupervisor.isUp(alive, ready, loopback, applied)
            && error.isEmpty();
        // Only the first blocker is named, in pipeline order: binary, then origin, then process,
        // then edge readiness, then loopback. For example, a verified binary with an applied
        // origin but a dead child shows processError or the default retry text.
        if (error.isEmpty() && !up) {
            if (!binaryReady) error = binaryError.isEmpty()
                ? "Waiting for verified cloudflared download" : binaryError;
            else if (!applied) error = originError.isEmpty()
                ? "Waiting for current HTTPS origin acknowledgement" : originError;
            else if (!alive) error = processError.isEmpty()
                ? "cloudflared not running; retry scheduled" : processError;
            else if (!ready) error = "Tunnel not ready (no edge connection); reconnecting";
            else error = "Station HTTPS origin probe failed; will retry";
        }
        // Health and cycle errors are appended after the primary reason, joined with "; ", even
        // when the tunnel is up.
        if (!healthError.isEmpty()) {
            error = error + (error.isEmpty() ? "" : "; ") + healthError;
        }
        if (!cycleError.isEmpty()) {
            error = error + (error.isEmpty() ? "" : "; ") + cycleError;
        }
        // A stopping/stopped service owns its final display. Otherwise reflect
        // only real readiness when no validated operator obligation remains.
        if (stopping || !getViewEnabled()) setViewStatus("stopped");
        else {
            setViewStatus(up ? "up" : "connecting");
            setLastError(error);
        }
    }

    // Joins the last three buffered lines with " / " and cuts the result to 150 chars; with five
    // lines buffered, skip is 2 and lines three to five are used.
    private String outputTail() {
        StringBuilder sb = new StringBuilder();
        synchronized (output) {
            // last three lines
            int skip = Math.max(0, output.size() - 3), i = 0;
            for (String s : output) { if (i++ < skip) continue; if (sb.length() > 0) sb.append(" / "); sb.append(s); }
        }
        String t = sb.toString();
        return t.length() > 150
            ? t.substring(0, 150) : t;
    }

    /* ================= Discovery & downloads ================= */

    /**
     * HTTPS binding port from BWebService, or null if HTTPS is off/unavailable.
     * Defaults aren't trusted: the caller treats null as "HTTPS required".
     */
    private int[] discoverHttpsPort()
    {
        // The one-element array lets null mean "no HTTPS". Any Throwable also gives null, and the
        // binding port is returned unchecked because effectivePort validates it.
        return AccessController.doPrivileged((PrivilegedAction<int[]>) () -> {
            try {
                BWebService ws = BWebService.getMainService();
                if (ws == null || !ws.getHttpsEnabled()) return null;
                int port = ws.getHttpsPort().getBindingPort();
                return new int[] { port };
            } catch (Throwable t) { return null; }
        });
    }

    /** Download + verify the cloudflared binary if required and not already current. */
    private void ensureBinary()
    {
        // ensureInstalled keeps a file that is already current; reinstall uses downloadInstall to
        // force a fetch.
        final File target = binaryFile();
        CloudflaredInstaller.Result r = AccessController.doPrivileged(
            (PrivilegedAction<CloudflaredInstaller.Result>) () ->
                CloudflaredInstaller.ensureInstalled(target,
                    "https://downloads.vendor.example/downloads/cloudflared/2026.10.4/cloudflared-linux-arm64",
                    CloudflaredRelease.SHA256,
                    CloudflaredInstaller.HTTPS));
        // Readiness follows the latest result, so a failure here blocks launch until a later
        // attempt succeeds.
        binaryReady = r.ok;
        setStorageDiag(describeStorage());
        binaryError = r.ok ? "" : "cloudflared download: " + r.message + "; will retry";
        // Only the result message and path are logged.
        LOG.info("BViewTunnelService: binary " + r.message
            + " path=" + target.getAbsolutePath()
            + " (must match RUNTIME_EXECUTION)");
    }

    /** Niagara shared user home (Sys.getNiagaraSharedUserHome). */
    private static File sharedHome() {
        return AccessController.doPrivileged((PrivilegedAction<File>) () -> Sys.getNiagaraSharedUserHome());
    }
    /** Verified binary location: &lt;shared&gt;/valsarix/cloudflared/&lt;ver&gt;/cloudflared. */
    private File binaryFile() {
        // Every check uses this one versioned path: verify, migration, launch, cleanup and
        // diagnostics.
        File dir = new File(new File(new File(sharedHome(), "valsarix"), "cloudflared"), CloudflaredRelease.VERSION);
        return new File(dir, "cloudflared");
    }

    /**
     * If the verified binary isn't present in the shared store yet, copy it from an earlier
     * install at &lt;station&gt;/valsarix/cloudflared/cloudflared that still matches the expected
     * SHA-256, avoiding a re-download. Best-effort; failures are ignored (ensureBinary will
     * download if needed).
     */
    private void migrateOldBinary() {
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            try {
                File newBin = binaryFile();
                // Skips the migration when the shared-store copy already matches the expected
                // hash.
                if (CloudflaredInstaller.verify(newBin,
                        CloudflaredRelease.SHA256)) return null;
                File oldBin = new File(new File(new File(Sys.getStationHome(), "valsarix"),
                    "cloudflared"), "cloudflared");
                if (CloudflaredInstaller.verify(oldBin,
                        CloudflaredRelease.SHA256)) {
                    // downloadInstall is reused with a copy lambda in place of the network fetch,
                    // so the migrated file goes through the same temp-file and hash check as a
                    // download.
                    CloudflaredInstaller.Result result = CloudflaredInstaller.downloadInstall(
                        newBin, "verified-local-migration",
                        CloudflaredRelease.SHA256,
                        (unused, temp) -> Files.copy(oldBin.toPath(), temp.toPath()));
                    LOG.info("BViewTunnelService: local binary migration "
                        + result.message);
                }
            } catch (Throwable ignore) {}
            return null;
        });
    }
    /** Best-effort removal of verified-obsolete and legacy cloudflared locations. */
    private void cleanupStorage() {
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            try {
                // Errors from the legacy step are caught here, so cleanupParts still runs after
                // them.
                CloudflaredInstaller.cleanupLegacyBinary(new File(new File(new File(
                    Sys.getStationHome(), "valsarix"), "cloudflared"), "cloudflared"),
                    binaryFile(), CloudflaredRelease.SHA256);
            } catch (Throwable ignore) {}
            CloudflaredInstaller.cleanupParts(binaryFile());
            return null;
        });
    }

    /** Sanitized path/writable/execute diagnostics; never a token or a tree listing. */
    private String describeStorage() {
        // Errors are reported by class name only, and the text is cut to 180 chars to fit the
        // slot.
        return AccessController.doPrivileged((PrivilegedAction<String>) () -> {
            StringBuilder sb = new StringBuilder();
            try {
                File shared = Sys.getNiagaraSharedUserHome();
                sb.append("shared=").append(shared == null ? "null" : shared.getAbsolutePath());
                sb.append(" writable=").append(shared != null && shared.canWrite());
                File bin = binaryFile();
                sb.append(" binaryPresent=").append(bin.isFile());
                sb.append(" executable=").append(bin.canExecute());
            } catch (Throwable t) { sb.append(" err=").append(t.getClass().getSimpleName()); }
            return sb.length() > 180
                ? sb.substring(0, 180) : sb.toString();
        });
    }

    /** Tunnel readiness from the local cloudflared metrics endpoint. */
    private boolean probeReady()
    {
        // Queries the loopback metrics port that buildArgs passes to the child.
        return AccessController.doPrivileged((PrivilegedAction<Boolean>) () ->
            CloudflaredSupervisor.ready(new CloudflaredSupervisor.HttpReadyProbe(METRICS_PORT)));
    }

    /* ================= Process ================= */

    private synchronized void launchChild(long expectedGeneration)
    {
        // Synchronized with stopChild so launch and stop never interleave; the generation and
        // liveness are re-checked under the lock.
        if (!active(expectedGeneration) || isChildAlive()) return;
        File bin = binaryFile();
        // The file is verified again just before exec; a mismatch clears binaryReady, which sends
        // control back through the download retry.
        if (!CloudflaredInstaller.verifyBeforeExec(bin,
                CloudflaredRelease.SHA256)) {
            binaryReady = false;
            binaryError = "cloudflared hash check failed before exec; refusing to run; download will retry";
            return;
        }
        // An empty token, whether missing or unreadable through plain(), blocks launch without
        // touching the stored configuration.
        String token = plain(getTunnelToken());
        if (token.isEmpty()) {
            processError = "launch: tunnel token empty (configuration preserved)";
            return;
        }
        List<String> args = CloudflaredSupervisor.buildArgs(
            bin.getAbsolutePath(), METRICS_PORT);
        try {
            // Cleared so that outputTail shows only this run's lines.
            synchronized (output) { output.clear(); }
            // Start the child with the module's privileges.
            Process p = AccessController.doPrivileged((PrivilegedAction<Process>) () -> {
                try {
                    ProcessBuilder pb = new ProcessBuilder(args);
                    // stderr is merged into stdout so one drain thread reads everything.
                    pb.redirectErrorStream(true);
                    Map<String, String> env = pb.environment();
                    // Canonical cloudflared credential variable. It is not logged
                    // or stored in process-builder diagnostics.
                    env.put("TUNNEL_TOKEN", token);
                    return pb.start();
                } catch (IOException e) { throw new RuntimeException(e); }
            });
            // The handle is published before the wait so isChildAlive and stopChild see the new
            // process.
            this.child = p; childReady = false;
            this.startedAtMs = System.currentTimeMillis(); // for uptimeSeconds
            this.childStartedMonoMs = monoMs();
            processError = "";
            // Drain output concurrently — required to avoid pipe back-pressure
            // from blocking cloudflared, and to capture diagnostics.
            Thread reader = drainOutput(p, token);
            LOG.info("BViewTunnelService: cloudflared started");
            try {
                // Catches immediate exits. For example, a child that exits after one second is
                // reported with its code and last output, and the 500 ms join lets the drain
                // thread buffer the final lines. This holds the lock and the scheduler thread for
                // up to 2.5 s.
                if (p.waitFor(2500L, TimeUnit.MILLISECONDS)) {
                    int code = p.exitValue();
                    reader.join(500L);
                    this.child = null;
                    processError = "cloudflared exited code=" + code + "; restart scheduled | " + outputTail();
                    LOG.warning("BViewTunnelService: " + processError);
                }
            } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        } catch (RuntimeException e) {
            // Report the wrapped cause rather than the wrapper.
            Throwable c = e.getCause();
            String m = c != null ? c.getMessage() : e.getMessage();
            processError = "launch failed; retry scheduled: "
                + (m != null ? m : e.getClass().getSimpleName());
            LOG.log(Level.WARNING, "BViewTunnelService: launch failed", e);
        }
    }

    private synchronized void stopChild(String why)
    {
        final Process p = child;
        if (p != null)
        {
            // Graceful destroy, then a forced kill if the process has not exited within 3 s, for
            // up to about 5 s in total.
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                p.destroy();
                try {
                    if (!p.waitFor(3, TimeUnit.SECONDS)) {
                        p.destroyForcibly();
                        p.waitFor(2, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ie) {
                    // If interrupted, the child is force-killed and the interrupt flag is restored
                    // for the caller.
                    p.destroyForcibly();
                    Thread.currentThread().interrupt();
                }
                return null;
            });
            // A process that outlives the kill attempts keeps its handle, and launchChild's
            // liveness check then refuses a second instance.
            if (isChildAlive()) {
                // Keep ownership of the handle so no duplicate can be launched.
                processError = "Previous cloudflared is still stopping; no duplicate will be launched";
                return;
            }
            LOG.info("BViewTunnelService: cloudflared stopped (" + why + ")");
        }
        // Also runs when no child exists, which resets childReady.
        child = null; childReady = false;
    }

    private boolean isChildAlive()
    {
        Process p = child;
        if (p == null) return false;
        // exitValue throws IllegalThreadStateException while the process is still running.
        try { p.exitValue(); return false; } catch (IllegalThreadStateException e) { return true; }  // still running
    }

    /** Daemon thread that streams cloudflared output into the bounded ring,
        redacting secrets before they touch logs or buffers. */
    private Thread drainOutput(Process p, final String secret)
    {
        Thread t = new Thread(() -> {
            // Per 60-second window, up to 30 lines are logged at FINE and the rest are only
            // counted. With 100 lines in one minute, 30 are logged and 70 are reported in one
            // summary line, which is written when the first line after the window arrives.
            long logWindow = monoMs();
            int logged = 0, suppressed = 0;
            try (InputStream in = p.getInputStream();
                 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // Redaction happens before the line reaches the buffer or any log.
                    String red = CloudflaredSupervisor.redact(line, secret);
                    synchronized (output) {
                        if (output.size() >= OUTPUT_LINES) output.removeFirst();
                        output.addLast(red);
                    }
                    long now = monoMs();
                    if (now - logWindow >= 60000L) {
                        if (suppressed > 0) LOG.info("BViewTunnelService: suppressed "
                            + suppressed + " child log lines (bounded diagnostics retained)");
                        logWindow = now; logged = 0; suppressed = 0;
                    }
                    if (logged++ < 30) LOG.fine("BViewTunnelService: cloudflared> " + red);
                    else suppressed++;
                }
            } catch (IOException ignore) {}
            LOG.info("BViewTunnelService: cloudflared output stream ended (process exited)");
        }, "ViewTunnel-cloudflared-out");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Loopback HTTPS origin probe (independent of cloudflared readiness).
     * Confirms the WebService actually answers HTTPS on that port.
     *
     * <p>Trusts all certificates (the station's own certificate on the loopback
     * origin). Bounded timeouts. Single-line status read — no unbounded body read.
     */
    private boolean localHttpsProbe(int port, String hostHeader)
    {
        // Connect and read each time out after 4 s, and any failure gives false.
        return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[] { TRUST_ALL }, new SecureRandom());
                try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket()) {
                    s.connect(new InetSocketAddress("127.0.0.1", port), 4000);
                    s.setSoTimeout(4000);
                    s.startHandshake();
                    String req = "GET / HTTP/1.1\r\nHost: "
                        + (hostHeader.isEmpty() ? "127.0.0.1" : hostHeader)
                        + "\r\nConnection: close\r\n\r\n";
                    OutputStream os = s.getOutputStream();
                    os.write(req.getBytes(StandardCharsets.US_ASCII));
                    os.flush();
                    BufferedReader r = new BufferedReader(new InputStreamReader(
                        s.getInputStream(), StandardCharsets.US_ASCII));
                    // Only the status line is read; any status code counts, because the probe
                    // checks only that HTTPS answers.
                    String statusLine = r.readLine();
                    // Any well-formed HTTP response means HTTPS is serving.
                    return statusLine != null && statusLine.startsWith("HTTP/");
                }
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Trust-all checker: this connection only targets our own loopback listener. */
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] c, String a) {}
        public void checkServerTrusted(X509Certificate[] c, String a) {}
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };

    /* ================= Helpers ================= */

    private long uptimeSeconds() {
        // Zero before the first launch; the clamp keeps a wall clock moved backwards from giving a
        // negative value. For example, 90,500 ms after launch this gives 90.
        return startedAtMs == 0L ? 0L
            : Math.max(0L, (System.currentTimeMillis() - startedAtMs) / 1000L);
    }

    // A null, null-valued or unreadable password gives "", which callers treat as missing
    // configuration.
    private static String plain(BPassword pw)
    {
        if (pw == null) return "";
        return AccessController.doPrivileged((PrivilegedAction<String>) () -> {
            try { String v = pw.getValue(); return v == null ? "" : v; }
            catch (Throwable t) { return ""; }
        });
    }

    private static String now()
    {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads; the 'Z' is a literal and is correct only because the zone is set to UTC.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
