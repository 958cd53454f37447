/*
 * Holds one job handed out by the jobs/next poll: its id, its type and its payload kept as raw
 * JSON text. fromJson pulls these from the response's "job" object and returns null both for empty
 * polls and for jobs with no usable id. The payload accessors read fields lazily from the stored
 * JSON string on each call, with 0 or false when a number or flag is missing.
 */
package com.valsarix.connector.jobs;

import com.valsarix.connector.util.SimpleJson;

import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A job received from the VALSARIX SaaS endpoint POST /api/edge/v1/jobs/next.
 */
public final class EdgeJob {

    private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

    /**
     * Matched only at the start of the body, so a "job": null nested in a real job's payload does
     * not drop that job; a top-level null job after other keys is an empty poll by the lookup
     * below.
     */
    private static final Pattern JOB_NULL = Pattern.compile("^\\{\\s*\"job\"\\s*:\\s*null");

    private final String jobId;
    private final String jobType;
    private final String payloadJson;  // raw JSON object string for the job's payload field

    /**
     * Nulls are normalised so getters never return null: id and type become "" and a missing
     * payload becomes "{}".
     */
    public EdgeJob(String jobId, String jobType, String payloadJson) {
        this.jobId       = jobId != null ? jobId : "";
        this.jobType     = jobType != null ? jobType : "";
        this.payloadJson = payloadJson != null ? payloadJson : "{}";
    }

    public String getJobId()        { return jobId; }
    public String getJobType()      { return jobType; }
    public String getPayloadJson()  { return payloadJson; }

    /** Convenience: read a string field from the payload JSON. */
    public String payloadString(String key) { return SimpleJson.getString(payloadJson, key); }
    /** Convenience: read an int field from the payload JSON. */
    public int payloadInt(String key)       { Integer v = SimpleJson.getInt(payloadJson, key); return v != null ? v : 0; }
    /** Convenience: read a boolean field from the payload JSON. */
    public boolean payloadBoolean(String key){ Boolean v = SimpleJson.getBoolean(payloadJson, key); return v != null && v; }
    /** Convenience: read a nested object as raw JSON string. */
    public String payloadObject(String key) { return SimpleJson.getObject(payloadJson, key); }

    /**
     * Parse one EdgeJob from a jobs/next response.
     *
     * Expected shape: {@code {"job":{"job_public_id":"uuid","type":"...","payload":{...}}}}.
     * Empty poll: {@code {"job":null}} -> returns null.
     */
    public static EdgeJob fromJson(String json) {
        if (json == null) return null;
        String trimmed = json.trim();
        // Exact comparison after trimming, so "null" is matched here but "NULL" is not.
        if (trimmed.isEmpty() || trimmed.equals("null") || trimmed.equals("{}")) return null;
        if (JOB_NULL.matcher(trimmed).find()) return null;

        String inner = SimpleJson.getObject(trimmed, "job");
        if (inner == null) return null;

        // Tries the names in order, so job_public_id wins when several id fields are present.
        String id = SimpleJson.getFirstNonEmptyString(inner, "job_public_id", "job_id", "id");
        if (id == null || id.isEmpty()) {
            // When no string id was found, a numeric id is used, e.g. {"id":42} gives "42".
            Integer legacyInt = SimpleJson.getInt(inner, "id");
            if (legacyInt != null) {
                id = String.valueOf(legacyInt);
            }
        }
        // A job without an id is dropped because its result could not be posted to
        // jobs/{id}/result.
        if (id == null || id.isEmpty()) {
            String preview = inner.length() > 400 ? inner.substring(0, 400) + "…" : inner;
            log.warning("EdgeJob.fromJson: \"job\" object present but no job_public_id/job_id/id — "
                    + "cannot submit result; inner=" + preview);
            return null;
        }

        String type = SimpleJson.getFirstNonEmptyString(inner, "type", "job_type");
        if (type == null) type = "";

        // A missing payload yields null here, which the constructor turns into "{}".
        String payload = SimpleJson.getObject(inner, "payload");
        return new EdgeJob(id, type, payload);
    }

    @Override
    public String toString() {
        return "EdgeJob{id=" + jobId + ", type=" + jobType + "}";
    }
}
