/*
 * Maps each job type string to a handler built once at construction, and turns every dispatch into
 * a JobResult rather than an exception. Sandboxed handlers share the resolver, guard and ownership
 * registry; the BACnet handlers mostly share only the registry. dispatch looks up the handler by
 * the job's exact type, reports unknown types as failed with dispatch_enabled false, and catches
 * handler exceptions so the caller always has something to submit.
 */
package com.valsarix.connector.jobs;

import com.valsarix.connector.BValsarixEdgeConnectorService;
import com.valsarix.connector.http.SaasEdgeApi;
import com.valsarix.connector.jobs.handlers.CreateProxyPointHandler;
import com.valsarix.connector.jobs.handlers.DeleteBacnetObjectHandler;
import com.valsarix.connector.jobs.handlers.DeleteOwnedHandler;
import com.valsarix.connector.jobs.handlers.DiscoverBacnetDevicesHandler;
import com.valsarix.connector.jobs.handlers.EnsureBacnetNetworkHandler;
import com.valsarix.connector.jobs.handlers.ImportBacnetDeviceHandler;
import com.valsarix.connector.jobs.handlers.ImportBacnetPointHandler;
import com.valsarix.connector.jobs.handlers.JobHandler;
import com.valsarix.connector.jobs.handlers.SyncDeviceHandler;
import com.valsarix.connector.jobs.handlers.SyncPointHandler;
import com.valsarix.connector.jobs.handlers.SyncPxHandler;
import com.valsarix.connector.ownership.OwnershipRegistry;
import com.valsarix.connector.sandbox.SandboxGuard;
import com.valsarix.connector.sandbox.SandboxRootResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Routes EdgeJob instances to the correct JobHandler by job_type,
 * then returns the JobResult.
 *
 * If a job_type has no registered handler, a FAILED result is returned with dispatch_enabled: false.
 */
public final class JobDispatcher {

    private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

    /**
     * Filled only in the constructor and only read after that; keys must match the job type string
     * exactly.
     */
    private final Map<String, JobHandler> handlers = new HashMap<>();

    public JobDispatcher(
            SaasEdgeApi      api,
            SandboxRootResolver resolver,
            SandboxGuard     guard,
            OwnershipRegistry registry,
            BValsarixEdgeConnectorService service) {

        // ── Sandboxed handlers ────────────────────────────────────────
        handlers.put("niagara.deploy_sync_device",
                new SyncDeviceHandler(resolver, guard, registry));
        handlers.put("niagara.deploy_create_proxy_point",
                new CreateProxyPointHandler(resolver, guard, registry));
        handlers.put("niagara.deploy_sync_point",
                new SyncPointHandler(resolver, guard, registry));
        handlers.put("niagara.deploy_sync_px",
                new SyncPxHandler(resolver, guard, registry));
        handlers.put("niagara.deploy_delete_owned",
                new DeleteOwnedHandler(guard, registry));
        handlers.put("niagara.deploy_delete_bacnet_object",
                new DeleteBacnetObjectHandler(registry));

        // ── BACnet handlers ───────────────────────────────────────────
        handlers.put("niagara.deploy_ensure_bacnet_network",
                new EnsureBacnetNetworkHandler(registry));
        handlers.put("niagara.deploy_discover_bacnet_devices",
                new DiscoverBacnetDevicesHandler());
        handlers.put("niagara.deploy_import_bacnet_device",
                new ImportBacnetDeviceHandler(registry));
        handlers.put("niagara.deploy_import_bacnet_point",
                new ImportBacnetPointHandler(registry));

        // Keys are sorted only so the startup log lists types in a stable order.
        List<String> keys = new ArrayList<>(handlers.keySet());
        Collections.sort(keys);
        log.info("JobDispatcher: registered job types ("
                + keys.size() + "): " + String.join(", ", keys));
    }

    /**
     * Whether a handler is registered for this job_type.
     */
    public boolean hasHandler(String jobType) {
        // Null or empty types are rejected before the map lookup.
        if (jobType == null || jobType.isEmpty()) return false;
        return handlers.containsKey(jobType);
    }

    /**
     * Dispatch a job and return the result.
     * Handler exceptions are caught and turned into an error JobResult.
     */
    public JobResult dispatch(EdgeJob job) {
        if (job == null) return JobResult.error("Null job received by dispatcher");

        // An EdgeJob built by fromJson always has a non-null type, so an empty type simply finds
        // no handler.
        JobHandler handler = handlers.get(job.getJobType());
        if (handler == null) {
            // Unknown types become result_status failed with data
            // {"dispatch_enabled":false,"job_type":...}.
            return JobResult.failedNoDispatchForJobType(job.getJobType());
        }

        try {
            log.info("Dispatching job " + job.getJobId() + " type=" + job.getJobType());
            JobResult result = handler.handle(job);
            log.info("Job " + job.getJobId() + " result_status=" + result.wireResultStatus());
            return result;
        } catch (SecurityException se) {
            // Listed before the generic catch so sandbox breaches get a SEVERE log and a distinct
            // "Sandbox violation" message.
            log.log(Level.SEVERE,
                "SANDBOX VIOLATION in job " + job.getJobId()
                + " (" + job.getJobType() + "): " + se.getMessage(), se);
            return JobResult.error("Sandbox violation: " + se.getMessage());
        } catch (Exception e) {
            log.log(Level.SEVERE,
                "Handler exception for job " + job.getJobId()
                + " (" + job.getJobType() + "): " + e.getMessage(), e);
            // Any other exception becomes an error result with the exception message, which may be
            // null.
            return JobResult.error("Handler exception: " + e.getMessage());
        }
    }
}
