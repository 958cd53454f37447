/*
 * Tracks retry and polling timing from timestamps the caller passes in, plus whether the portal
 * has confirmed the current origin. Backoff objects give doubling delays for downloads, child
 * restarts and health calls. healthDue, healthFailed and healthResponse schedule the next health
 * request from HealthProtocol decisions. launchAuthorized opens only after a LAUNCH for the origin
 * last passed to observeOrigin, and healthResponse judges against whatever origin observeOrigin
 * last stored.
 */
package com.valsarix.connector.view;

/**
 * Pure, timestamp-injected recovery state for remote-view child/download retries and
 * portal health calls. It contains no timers, portal credentials, or execution path.
 */
public final class ViewRecovery
{
    public static final long TICK_MS = 5_000;
    public static final long MAX_RETRY_MS = 300_000;
    public static final long STABLE_CHILD_MS = 60_000;

    /** Bounded exponential retry: first delay, then doubling up to five minutes. */
    public static final class Backoff
    {
        private final long firstMs;
        private long delayMs;
        private long nextAt;
        private boolean scheduled;

        public Backoff(long firstMs)
        {
            this.firstMs = firstMs;
        }

        public boolean due(long now)
        {
            // A backoff that was never failed, or was reset, is always due, so the first attempt
            // runs at once.
            return !scheduled || now >= nextAt;
        }

        public long fail(long now)
        {
            // Each failure doubles the delay up to a five-minute cap. With firstMs 10000 the
            // delays are 10, 20, 40, 80 and 160 s, then 300 s from then on; reset starts over at
            // firstMs.
            delayMs = delayMs == 0 ? firstMs : Math.min(MAX_RETRY_MS, delayMs * 2);
            nextAt = now + delayMs;
            scheduled = true;
            return delayMs;
        }

        public void reset()
        {
            delayMs = 0;
            // nextAt is left as it was, but it is ignored while scheduled is false.
            scheduled = false;
        }
    }

    public final Backoff download = new Backoff(30_000);
    public final Backoff child = new Backoff(10_000);
    private final Backoff health = new Backoff(HealthProtocol.PENDING_MS);
    private final Backoff pending = new Backoff(HealthProtocol.PENDING_MS);
    private final Backoff failedApply = new Backoff(HealthProtocol.FAILED_MS);

    /**
     * The empty string means no origin yet, which launchAuthorized rejects.
     */
    private String currentOrigin = "";
    private String appliedOrigin = "";

    private long nextHealthAt;
    /**
     * Health timing is kept apart from the health backoff's own schedule, because successful
     * responses set times that do not come from that backoff.
     */
    private boolean healthScheduled;

    public void reset()
    {
        download.reset();
        child.reset();
        health.reset();
        pending.reset();
        failedApply.reset();
        currentOrigin = "";
        appliedOrigin = "";
        healthScheduled = false;
    }

    /** A changed origin immediately forces one request and clears its acknowledgement. */
    public void observeOrigin(String origin)
    {
        // Repeating the same origin changes nothing, so an existing acknowledgement survives; a
        // null origin throws NullPointerException.
        if (!origin.equals(currentOrigin))
        {
            currentOrigin = origin;
            appliedOrigin = "";
            health.reset();
            pending.reset();
            failedApply.reset();
            healthScheduled = false;
        }
    }

    public boolean healthDue(long now)
    {
        return !healthScheduled || now >= nextHealthAt;
    }

    public void healthFailed(long now)
    {
        // The delay grows 20 s, 40 s, 80 s, 160 s, then 300 s across consecutive failed calls.
        nextHealthAt = now + health.fail(now);
        healthScheduled = true;
    }

    public HealthProtocol.Decision healthResponse(HealthProtocol.OriginApply result, long now)
    {
        HealthProtocol.Decision decision = HealthProtocol.decide(result, currentOrigin);
        // Any answer, even a non-launch, clears the transport-failure backoff, because the portal
        // did respond.
        health.reset();
        if (decision == HealthProtocol.Decision.LAUNCH)
        {
            appliedOrigin = currentOrigin;
            pending.reset();
            failedApply.reset();
            nextHealthAt = now + HealthProtocol.APPLIED_MS;
        }
        else
        {
            // This also covers OLDER_PORTAL, so a portal without origin_apply never authorizes a
            // launch.
            appliedOrigin = "";
            if (decision == HealthProtocol.Decision.FAILED_RETRY)
            {
                pending.reset();
                // Repeated failed applies wait 60 s, 120 s, 240 s, then 300 s.
                nextHealthAt = now + failedApply.fail(now);
            }
            else
            {
                failedApply.reset();
                // Pending, stale or older-portal answers wait 20 s, 40 s, 80 s and so on up to 300
                // s, and a failed answer in between restarts this sequence.
                nextHealthAt = now + pending.fail(now);
            }
        }
        healthScheduled = true;
        return decision;
    }

    public boolean launchAuthorized()
    {
        // Both conditions are needed: an empty origin that equals an empty acknowledgement must
        // not count as authorized.
        return !currentOrigin.isEmpty() && currentOrigin.equals(appliedOrigin);
    }
}
