/*
 * Turns the JSON text of a tunnel file into an immutable value holding the device UUID, the
 * hostname, two tokens and a health URL. parse checks the input in a fixed order: emptiness, the
 * format tag, the version, then each string field. It throws Invalid at the first failure, so the
 * message names only that first problem. Field lookups go through SimpleJson, and every string is
 * trimmed, so a blank value counts as missing. The constructor is private, so parse is the only
 * way to get an instance.
 */
package com.valsarix.connector.view;

import com.valsarix.connector.util.SimpleJson;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Parsing and validation of a {@code .valsarix} tunnel file (v2 format).
 */
public final class ValsarixTunnelFile
{
    public static final String FORMAT = "valsarix-hmi-tunnel";
    /**
     * versionSupported checks against this list with a linear scan, so adding a number here is
     * enough to accept that version; the list is also printed in the unsupported-version message.
     */
    public static final int[] SUPPORTED_VERSIONS = { 2 };
    public static final String DEFAULT_HEALTH_URL
        = "https://portal.example/api/devices/health";

    /**
     * Anchored at both ends, so the whole trimmed value must have the 8-4-4-4-12 hex shape; either
     * letter case passes, and the value is stored as given.
     */
    private static final Pattern UUID = Pattern.compile(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
            + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    public static final class Invalid extends Exception
    {
        public Invalid(String message) { super(message); }
    }

    public final String deviceUuid;
    public final String hostname;
    public final String tunnelToken;
    public final String apiToken;
    public final String healthUrl;

    private ValsarixTunnelFile(String deviceUuid,
                            String hostname,
                            String tunnelToken,
                            String apiToken,
                            String healthUrl)
    {
        this.deviceUuid = deviceUuid;
        this.hostname = hostname;
        this.tunnelToken = tunnelToken;
        this.apiToken = apiToken;
        this.healthUrl = healthUrl;
    }

    public static boolean versionSupported(int version)
    {
        for (int v : SUPPORTED_VERSIONS)
            if (v == version) return true;
        return false;
    }

    /** @throws Invalid with a human-readable reason (never a raw token). */
    public static ValsarixTunnelFile parse(String json) throws Invalid
    {
        // Whitespace-only input is rejected here too, before any field lookup.
        if (json == null || json.trim().isEmpty())
            throw new Invalid("empty .valsarix file");

        String format = SimpleJson.getString(json, "format");
        // A missing format key also fails here, because FORMAT.equals(null) is false.
        if (!FORMAT.equals(format))
            throw new Invalid("unexpected format (need \"" + FORMAT + "\")");

        Integer version = SimpleJson.getInt(json, "version");
        if (version == null)
            throw new Invalid("missing version");
        // For example, a version of 3 yields "unsupported .valsarix version 3 (supported: [2])".
        if (!versionSupported(version))
            throw new Invalid("unsupported .valsarix version " + version
                + " (supported: " + Arrays.toString(SUPPORTED_VERSIONS) + ")");

        // Each required field goes through trimOrNull, so an absent key and a key holding only
        // spaces give the same "missing" message.
        String uuid = trimOrNull(SimpleJson.getString(json, "device_uuid"));
        if (uuid == null)
            throw new Invalid("missing device_uuid");
        if (!UUID.matcher(uuid).matches())
            throw new Invalid("device_uuid is not a UUID");

        String hostname = trimOrNull(SimpleJson.getString(json, "hostname"));
        if (hostname == null)
            throw new Invalid("missing hostname");

        String tunnelToken = trimOrNull(SimpleJson.getString(json, "tunnel_token"));
        if (tunnelToken == null)
            throw new Invalid("missing tunnel_token");

        String apiToken = trimOrNull(SimpleJson.getString(json, "api_token"));
        if (apiToken == null)
            throw new Invalid("missing api_token");

        String healthUrl = trimOrNull(SimpleJson.getString(json, "health_url"));
        if (healthUrl == null) healthUrl = DEFAULT_HEALTH_URL;
        if (!healthUrl.startsWith("https://"))
            throw new Invalid("health_url must be https");

        return new ValsarixTunnelFile(uuid, hostname, tunnelToken, apiToken,
            healthUrl);
    }

    /**
     * Maps null, empty and whitespace-only input to null; anything else comes back trimmed.
     */
    private static String trimOrNull(String s)
    {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
