/*
 * Wraps the SaaS edge endpoints in four calls: heartbeat, config pull, job poll and result submit.
 * Each call builds a small JSON body with SimpleJson and posts it through the shared
 * SaasEdgeHttpClient. A caller's job loop would pollNextJob to get an EdgeJob, have it handled
 * elsewhere, then pass the JobResult to submitResult. Config pull swallows IO errors and returns
 * null; the job poll and result calls let IOException reach the caller.
 */
package com.valsarix.connector.http;

import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;
import com.valsarix.connector.util.SimpleJson;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Edge API client for /api/edge/v1/heartbeat, /config, /jobs/next and /jobs/{id}/result.
 */
public final class SaasEdgeApi {

    private static final Logger log = Logger.getLogger("com.valsarix.connector.http");

    /**
     * Shared transport for every endpoint here; all requests go through its post(path, body),
     * which returns the response body as a string.
     */
    private final SaasEdgeHttpClient http;
    private final String edgeBoxUid;

    public SaasEdgeApi(SaasEdgeHttpClient http, String edgeBoxUid) {
        this.http       = http;
        // A null uid is stored as an empty string, so the box_id sent by pullConfig and
        // pollNextJob is never null.
        this.edgeBoxUid = edgeBoxUid != null ? edgeBoxUid : "";
    }

    /**
     * POST /api/edge/v1/heartbeat
     * Sends box_id, software_version, hostname, local_ip, uptime_seconds and agent_version.
     * metadataJson is optional; "{}" is sent when it is null or empty.
     */
    public void sendHeartbeat(
            String boxId,
            String softwareVersion,
            String agentVersion,
            String hostname,
            String localIp,
            long   uptimeSeconds,
            String metadataJson) throws IOException {
        String body = SimpleJson.object()
                .put("box_id",           boxId)
                .put("software_version", softwareVersion)
                .put("hostname",         hostname)
                .put("local_ip",         localIp)
                .put("uptime_seconds",   uptimeSeconds)
                .put("agent_version",    agentVersion)
                .putRaw("metadata", metadataJson != null && !metadataJson.isEmpty() ? metadataJson : "{}")
                .build();
        // Any response body is discarded; only an IOException from the post reaches the caller.
        http.post("/api/edge/v1/heartbeat", body);
    }

    /**
     * POST /api/edge/v1/config
     * Body: { "box_id": "...", "config_revision": N }. Returns raw JSON response for caller to parse.
     * On failure: returns null (caller may retry).
     */
    public String pullConfig(int knownRevision) {
        try {
            SimpleJson.Builder b = SimpleJson.object().put("box_id", edgeBoxUid);
            // A negative revision leaves config_revision out of the body entirely, e.g. -1 sends
            // only box_id.
            if (knownRevision >= 0) b.put("config_revision", knownRevision);
            String response = http.post("/api/edge/v1/config", b.build());
            log.fine("Config pull response: " + response);
            // Success is never null: a null body becomes "", so a null return always means the
            // request threw.
            return response != null ? response : "";
        } catch (IOException e) {
            log.warning("Config pull failed (non-fatal): " + e.getMessage());
            return null;
        }
    }

    /**
     * POST /api/edge/v1/jobs/next
     * Returns null if no job could be parsed from the response.
     */
    public EdgeJob pollNextJob() throws IOException {
        String body = SimpleJson.object().put("box_id", edgeBoxUid).build();
        String response = http.post("/api/edge/v1/jobs/next", body);
        if (response == null) {
            response = "";
        }
        // Caps the logged text, e.g. a 1500-character body is logged as its first 1000 characters
        // plus an ellipsis; parsing below still gets the full body.
        String rawLog = response.length() > 1000 ? response.substring(0, 1000) + "…" : response;
        log.fine("VALSARIX jobs/next raw response: " + rawLog);

        EdgeJob job = EdgeJob.fromJson(response);
        // A warning is logged only when parsing gave no job and the body is not one of the
        // recognised empty-poll shapes.
        if (job == null && !isNoJobResponse(response)) {
            log.warning("VALSARIX jobs/next: non-empty response but no job parsed — "
                    + "check SaaS envelope vs EdgeJob.fromJson (raw logged above)");
        }
        return job;
    }

    /**
     * True when the body is an empty poll (no pending work), not a parse failure worth warning about.
     */
    private static boolean isNoJobResponse(String response) {
        if (response == null) {
            return true;
        }
        // Trimming first lets whitespace-only or padded bodies count as empty polls.
        String t = response.trim();
        if (t.isEmpty()) {
            return true;
        }
        if ("{}".equals(t)) {
            return true;
        }
        // Case-insensitive, so "null", "NULL" and "Null" all count as empty polls.
        if ("null".equalsIgnoreCase(t)) {
            return true;
        }
        // {"job": null, ...} means no job is pending
        return t.matches("(?s)^\\{\\s*\"job\"\\s*:\\s*null\\s*[,}].*");
    }

    /**
     * POST /api/edge/v1/jobs/{id}/result
     */
    public void submitResult(String jobId, JobResult result) throws IOException {
        submitResult(jobId, null, result);
    }

    /**
     * Same as {@link #submitResult(String, JobResult)} with optional job_type for logs only.
     */
    public void submitResult(String jobId, String jobType, JobResult result) throws IOException {
        // Without an id there is no usable result path, so the call returns without posting or
        // throwing.
        if (jobId == null || jobId.isEmpty()) {
            log.warning("submitResult called with empty jobId — skipping");
            return;
        }
        if (result == null) {
            log.warning("submitResult called with null result for jobId=" + jobId + " — skipping");
            return;
        }
        String path = "/api/edge/v1/jobs/" + jobId + "/result";
        // The body's job_id comes from the jobId argument, not from anything stored in the result.
        String body = result.toJson(jobId);
        String t = jobType != null ? jobType : "";
        log.info("VALSARIX jobs/result: submitting jobId=" + jobId
                + " type=" + t + " result_status=" + result.wireResultStatus());
        try {
            String resp = http.post(path, body);
            // A null or empty response is logged as "(empty)"; bodies over 500 characters are cut
            // to 500 plus an ellipsis.
            String respLog = resp == null ? "" : resp;
            if (respLog.isEmpty()) {
                respLog = "(empty)";
            } else if (respLog.length() > 500) {
                respLog = respLog.substring(0, 500) + "…";
            }
            log.fine("VALSARIX jobs/result: HTTP response body (truncated)=" + respLog);
            log.info("VALSARIX jobs/result: accepted jobId=" + jobId);
        } catch (IOException e) {
            log.warning("VALSARIX jobs/result: failed jobId=" + jobId + " — " + e.getMessage());
            // Rethrown after logging so the caller can decide whether to retry the submission.
            throw e;
        }
    }
}
