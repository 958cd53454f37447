/*
 * Defines the JSON health report a device sends to the portal, and how the reply's origin_apply
 * block becomes a Decision and a polling delay. body assembles device identity, tunnel state, and
 * the meta and origin objects. parseOriginApply extracts the reply block, and decide compares its
 * applied service with the service the device currently wants. nextDelayMs maps each outcome to
 * one of three cadences. ViewRecovery calls parseOriginApply's result through decide, passing its
 * current origin string.
 */
package com.valsarix.connector.view;

import com.valsarix.connector.util.SimpleJson;

/**
 * Remote-view health wire contract for the Niagara kit plugin.
 * These builders never include device authentication material.
 */
public final class HealthProtocol
{
    /** Pending/idle cadence. */
    public static final long PENDING_MS = 20_000;
    /** Failed-apply cadence. */
    public static final long FAILED_MS  = 60_000;
    /** Applied steady-state refresh cadence. */
    public static final long APPLIED_MS = 300_000;

    private HealthProtocol() {}

    public enum Decision { OLDER_PORTAL, WAIT_PENDING, FAILED_RETRY, LAUNCH, STALE_WAIT }

    /**
     * Builds the health request body with the default {@code meta} object.
     */
    public static String body(String deviceUuid, String hostname,
                              boolean cloudflaredRunning, boolean tunnelConnected,
                              long uptimeSeconds, String firmwareVersion,
                              ViewOrigin origin)
    {
        // The default meta carries only the platform key.
        return body(deviceUuid, hostname, cloudflaredRunning, tunnelConnected,
            uptimeSeconds, firmwareVersion, origin, "{\"platform\":\"niagara\"}");
    }

    /** Builds the health request body; {@code metadataJson} must already be complete JSON. */
    public static String body(String deviceUuid, String hostname,
                              boolean cloudflaredRunning, boolean tunnelConnected,
                              long uptimeSeconds, String firmwareVersion,
                              ViewOrigin origin, String metadataJson)
    {
        // firmware_version is always present: null becomes "".
        SimpleJson.Builder b = SimpleJson.object()
            .put("device_uuid", deviceUuid)
            .put("hostname", hostname)
            .put("cloudflared_running", cloudflaredRunning)
            .put("tunnel_connected", tunnelConnected)
            .put("uptime_seconds", uptimeSeconds)
            .put("firmware_version", firmwareVersion == null ? "" : firmwareVersion)
            .putRaw("meta", metadataJson == null ? "{\"platform\":\"niagara\"}" : metadataJson);
        // With a null origin the key is left out entirely rather than sent as null.
        if (origin != null) b.putRaw("origin", origin.toOriginJson());
        return b.build();
    }

    /** The optional {@code origin_apply} response block (absent on an older portal). */
    public static final class OriginApply
    {
        public final boolean present;
        public final String status;             // applied | pending | failed (null when absent)
        public final String requestedService;
        public final String appliedService;
        public final String error;
        OriginApply(boolean present, String status, String req, String applied, String error)
        {
            this.present = present; this.status = status;
            this.requestedService = req; this.appliedService = applied; this.error = error;
        }
    }

    /** Parses the optional {@code origin_apply} block from a health response. */
    public static OriginApply parseOriginApply(String responseJson)
    {
        // A null response is treated the same as a reply from a portal that sends no origin_apply.
        String oa = responseJson == null ? null
            : SimpleJson.getObject(responseJson, "origin_apply");
        // present=false tells a missing block apart from a block whose status is null.
        if (oa == null) return new OriginApply(false, null, null, null, null);
        return new OriginApply(true,
            SimpleJson.getString(oa, "status"),
            SimpleJson.getString(oa, "requested_service"),
            SimpleJson.getString(oa, "applied_service"),
            SimpleJson.getString(oa, "error"));
    }

    /**
     * Applied-origin policy. An {@code applied} status for a different service
     * than the current one does not authorize a launch; an older portal with no
     * {@code origin_apply} is tolerated.
     */
    public static Decision decide(OriginApply oa, String currentDesiredService)
    {
        if (oa == null || !oa.present) return Decision.OLDER_PORTAL;
        // A null status becomes "", which falls through to STALE_WAIT.
        String status = oa.status == null ? "" : oa.status;
        if ("pending".equals(status)) return Decision.WAIT_PENDING;
        if ("failed".equals(status)) return Decision.FAILED_RETRY;
        if ("applied".equals(status))
        {
            // applied counts ONLY if it is for the current desired service.
            boolean sameService = oa.appliedService != null
                && oa.appliedService.equals(oa.requestedService)
                && oa.appliedService.equals(currentDesiredService);
            return sameService ? Decision.LAUNCH : Decision.STALE_WAIT;
        }
        // Any unrecognised status also waits.
        return Decision.STALE_WAIT;
    }

    /** Next delay for a decision. */
    public static long nextDelayMs(Decision d)
    {
        // A null decision throws NullPointerException here.
        switch (d)
        {
            // Works out to 5 minutes after a launch, 1 minute after a failure, and 20 seconds
            // otherwise.
            case LAUNCH:       return APPLIED_MS;
            case FAILED_RETRY: return FAILED_MS;
            default:           return PENDING_MS;   // WAIT_PENDING / STALE_WAIT / OLDER_PORTAL
        }
    }
}
