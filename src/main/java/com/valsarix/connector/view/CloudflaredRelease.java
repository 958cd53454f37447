/*
 * Holds the fixed facts for one cloudflared release that CloudflaredInstaller checks against: the
 * version label for its success message, the download URL, the SHA-256 pin, and the exact byte
 * size that caps downloads.
 */
package com.valsarix.connector.view;

/**
 * Pinned cloudflared release facts: URL + SHA-256 + size.
 */
public final class CloudflaredRelease
{
    /** Release version. */
    public static final String VERSION = "2026.10.4";

    /** Asset filename (linux arm64). */
    public static final String ASSET = "cloudflared-linux-arm64";

    /** Pinned release download URL. */
    public static final String URL =
        "https://portal.example/downloads/cloudflared/2026.10.4/cloudflared-linux-arm64";

    /** Pinned SHA-256 of the exact 2026.10.4 linux-arm64 binary (lowercase hex). */
    public static final String SHA256 =
        "2b7203b4fb0ba28a0c1e12f8855ce2c25f76d266a8d5edafac5540b6812acff6";

    /** Exact artifact size in bytes (sanity bound for the downloader). */
    public static final long SIZE_BYTES = 37_660_620L;

    /**
     * Constants only; no instances.
     */
    private CloudflaredRelease() {}
}
