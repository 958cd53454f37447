/*
 * Describes the outcome of one job and writes it as the JSON body for the result endpoint.
 * Factories fix a status, a data object held as raw JSON, an optional error message, and optional
 * overrides for the wire summary and result_status. toJson and wireResultStatus apply the same
 * rules, so the status that is logged matches the one that is sent. Error and unsupported results
 * always go out as "failed" unless an override says otherwise.
 */
package com.valsarix.connector.jobs;

import com.valsarix.connector.util.SimpleJson;

import java.time.Instant;

/**
 * Result of executing an EdgeJob, ready to be POSTed back to
 * POST /api/edge/v1/jobs/{jobId}/result.
 */
public final class JobResult {

    /**
     * Constant names are lower case because name() is written straight into result_status and
     * summary.
     */
    public enum Status {
        success,
        error,
        unsupported
    }

    private final Status status;
    private final String dataJson;     // JSON object for the "data" field — already serialised
    private final String errorMessage; // set for error/unsupported results
    /**
     * When set, toJson uses this text as the summary instead of deriving one.
     */
    private final String summaryOverride;
    /**
     * When set, this is written as result_status instead of the value derived from status.
     */
    private final String resultStatusOverride;

    private JobResult(Status status, String dataJson, String errorMessage,
                      String summaryOverride, String resultStatusOverride) {
        this.status                = status;
        this.dataJson              = dataJson != null ? dataJson : "{}";
        this.errorMessage          = errorMessage;
        this.summaryOverride       = summaryOverride;
        this.resultStatusOverride  = resultStatusOverride;
    }

    // ── Factory methods ───────────────────────────────────────────

    /** Wire {@code result_status} explicitly, e.g. {@code partial_success}. */
    public static JobResult partialSuccess(String dataJson, String summary) {
        // A blank summary falls back to "partial_success"; a non-blank one is trimmed.
        String s = (summary != null && !summary.trim().isEmpty())
                ? summary.trim()
                : "partial_success";
        // Internally a success, but the override makes the wire status "partial_success".
        return new JobResult(Status.success, dataJson, null, s, "partial_success");
    }

    public static JobResult success(String dataJson) {
        return new JobResult(Status.success, dataJson, null, null, null);
    }

    public static JobResult error(String message) {
        return new JobResult(Status.error, "{}", message, null, null);
    }

    public static JobResult unsupported(String jobType) {
        return new JobResult(Status.unsupported, "{}",
                "Job type not supported by this connector version: " + jobType, null, null);
    }

    /**
     * Job polling only, dispatch not enabled; reported as {@code result_status: failed}.
     */
    public static JobResult dispatchNotEnabled(String jobType) {
        String data = SimpleJson.object()
                .put("dispatch_enabled", false)
                .put("job_type", jobType != null ? jobType : "")
                .build();
        // Status is unsupported, but the override sends "failed" with the fixed summary text.
        return new JobResult(Status.unsupported, data,
                "Dispatch not enabled in this validation chunk",
                "Job polling verified; dispatch not enabled yet",
                "failed");
    }

    /**
     * Job type that has no registered handler.
     * Returns {@code result_status: failed}.
     */
    public static JobResult failedNoDispatchForJobType(String jobType) {
        String t = jobType != null ? jobType : "";
        String data = SimpleJson.object()
                .put("dispatch_enabled", false)
                .put("job_type", t)
                .build();
        // The message names the type, e.g. "Dispatch not enabled for x.y", and becomes the single
        // entry in errors.
        return new JobResult(Status.error, data,
                "Dispatch not enabled for " + t,
                "Dispatch not enabled for this job type in current validation chunk",
                "failed");
    }

    /**
     * Gate by point_type (not job_type): the given point type is not enabled yet.
     */
    public static JobResult failedPointTypeNotEnabled(String pointType) {
        // A null or blank type is reported as "(empty)" in both the data and the message.
        String t = pointType != null ? pointType.trim() : "";
        if (t.isEmpty()) {
            t = "(empty)";
        }
        String data = SimpleJson.object()
                .put("dispatch_enabled", false)
                .put("point_type", t)
                .build();
        return new JobResult(Status.error, data,
                "Point type " + t + " not enabled yet",
                "Point type not enabled in current validation chunk",
                "failed");
    }

    // ── Serialisation ─────────────────────────────────────────────

    /**
     * Serialise to the JSON body for POST /api/edge/v1/jobs/{id}/result:
     * {
     *   "job_id": "...",
     *   "result_status": "success" | "partial_success" | "failed",
     *   "summary": "...",
     *   "data": { ... },
     *   "errors": [],
     *   "started_at": "...",
     *   "finished_at": "..."
     * }
     */
    public String toJson(String jobId) {
        // Build errors array: [] or ["msg"]
        String errorsArray = errorMessage != null
                ? "[\"" + SimpleJson.esc(errorMessage) + "\"]"
                : "[]";

        // The same instant is written to both started_at and finished_at, taken when this runs,
        // not when the job ran.
        String now = Instant.now().toString();
        String summary;
        // Summary precedence is override, then "success" for success, then the trimmed error
        // message, then the status name; e.g. error("boom") gives summary "boom", errors ["boom"],
        // result_status "failed".
        if (summaryOverride != null) {
            summary = summaryOverride;
        } else if (status == Status.success) {
            summary = "success";
        } else if (errorMessage != null && !errorMessage.trim().isEmpty()) {
            summary = errorMessage.trim();
        } else {
            summary = status.name();
        }

        // A null or blank id is sent as "0"; others are trimmed.
        String jobIdOut = (jobId != null && !jobId.trim().isEmpty()) ? jobId.trim() : "0";
        String resultStatusOut;
        if (resultStatusOverride != null) {
            resultStatusOut = resultStatusOverride;
        } else if (status == Status.error || status == Status.unsupported) {
            resultStatusOut = "failed";
        } else {
            resultStatusOut = status.name();
        }

        // data and errors are inserted raw, so dataJson must already be valid JSON; the errors
        // array was escaped above.
        return SimpleJson.object()
                .put("job_id", jobIdOut)
                .put("result_status", resultStatusOut)
                .put("summary", summary)
                .putRaw("data", dataJson)
                .putRaw("errors", errorsArray)
                .put("started_at", now)
                .put("finished_at", now)
                .build();
    }

    public Status   getStatus()       { return status; }
    public String   getErrorMessage() { return errorMessage; }

    /** Value placed in the {@code result_status} wire field. */
    public String wireResultStatus() {
        // Mirrors the result_status logic in toJson so logs and the posted body agree.
        if (resultStatusOverride != null) return resultStatusOverride;
        if (status == Status.error || status == Status.unsupported) return "failed";
        return status.name();
    }

    @Override
    public String toString() { return "JobResult{status=" + status + ", error=" + errorMessage + "}"; }
}
