package com.valsarix.connector.view;

import com.valsarix.connector.util.SimpleJson;

/**
 * The HTTPS origin payload published to the portal. The host is always the
 * loopback literal {@value #HOST}.
 */
public final class ViewOrigin
{
    /** Fixed localhost-only host; the published {@link #service} uses literal IPv4. */
    public static final String HOST = "127.0.0.1";

    public final int port;
    /** {@code https://127.0.0.1:<port>}. */
    public final String service;

    private ViewOrigin(int port)
    {
        this.port = port;
        this.service = "https://" + HOST + ":" + port;
    }

    /** Builds the payload for an already-validated port. */
    public static ViewOrigin of(int port)
    {
        // An invalid port throws instead of being clamped, so every instance has a port in
        // 1..65535.
        if (!validPort(port))
            throw new IllegalArgumentException("port out of range 1..65535: " + port);
        return new ViewOrigin(port);
    }

    /** True for a port in 1..65535. */
    public static boolean validPort(int port)
    {
        return port >= 1 && port <= 65535;
    }

    /**
     * A positive override wins, otherwise the discovered port is used.
     * Returns {@code -1} when the chosen port is not valid.
     */
    public static int effectivePort(int override, int discovered)
    {
        // Override 0 with discovered 443 gives 443. Override 70000 gives -1 even when the
        // discovered port is valid, because a positive override is chosen before validation.
        int candidate = override > 0 ? override : discovered;
        return validPort(candidate) ? candidate : -1;
    }

    /** The {@code origin} JSON object. */
    public String toOriginJson()
    {
        return SimpleJson.object()
            .put("scheme", "https")
            .put("host", HOST)
            .put("port", port)
            .put("service", service)
            .put("tls_verify", false)
            .build();
    }

    /** Same port = same origin. */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof ViewOrigin && ((ViewOrigin)o).port == port;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals, which also compares only the port.
        return port;
    }

    @Override
    public String toString()
    {
        return service;
    }
}
