/*
 * Assembles the diagnostic meta JSON object sent with health reports by reading named fields from
 * a Source. It builds a top-level connector_version, then niagara, runtime, network and resources
 * objects, plus a view object with the pinned cloudflared version. Every value passes through
 * field, which drops anything missing, failing, of the wrong type or implausible. A broken source
 * therefore gives a smaller object rather than an error, and only the keys listed in collect can
 * ever appear.
 */
package com.valsarix.connector.view;

import com.valsarix.connector.util.SimpleJson;

/** Builds only reviewed human-diagnostic fields for the {@code meta} object. */
public final class HealthMetadata
{
    /** Best-effort source; implementations return null or throw when unavailable. */
    public interface Source
    {
        Object read(String section, String name) throws Exception;
    }

    private HealthMetadata() {}

    public static String collect(Source s)
    {
        // platform is always "niagara", whatever the source reports.
        SimpleJson.Builder meta = SimpleJson.object().put("platform", "niagara");
        // The empty section name selects the top-level key.
        field(meta, s, "", "connector_version", false);
        // section returns a built object every time, so the niagara key is present even when every
        // one of its fields is dropped.
        meta.putRaw("niagara", section(s, "niagara", false,
            "version", "vendor", "station_name", "host_id", "host_id_status",
            "platform_model"));
        SimpleJson.Builder runtime = SimpleJson.object();
        for (String k : new String[]{ "java_version", "java_vendor", "os", "os_version",
            "arch" })
            field(runtime, s, "runtime", k, false);
        // uptime_seconds and mtu are the numeric members of otherwise textual sections, so they
        // are read separately with numeric set.
        field(runtime, s, "runtime", "uptime_seconds", true);
        meta.putRaw("runtime", runtime.build());
        SimpleJson.Builder network = SimpleJson.object();
        for (String k : new String[]{ "hostname", "primary_interface", "private_ipv4",
            "mac" })
            field(network, s, "network", k, false);
        field(network, s, "network", "mtu", true);
        meta.putRaw("network", network.build());
        meta.putRaw("resources", section(s, "resources", true, "processors",
            "cpu_percent", "physical_memory_total_mb",
            "physical_memory_free_mb", "jvm_heap_used_mb", "jvm_heap_max_mb",
            "jvm_non_heap_used_mb"));
        meta.putRaw("view", SimpleJson.object()
            .put("cloudflared_version", CloudflaredRelease.VERSION).build());
        return meta.build();
    }

    private static String section(Source s, String section, boolean numeric, String... keys)
    {
        SimpleJson.Builder b = SimpleJson.object();
        for (String k : keys) field(b, s, section, k, numeric);
        return b.build();
    }

    private static void field(SimpleJson.Builder b, Source s, String section,
        String key, boolean numeric)
    {
        try
        {
            Object v = s.read(section, key);
            if (numeric)
            {
                // Only Integer or Long values pass; a Double, a numeric String or null is dropped,
                // so a source must return integral boxed numbers.
                if (!(v instanceof Integer) && !(v instanceof Long)) return;
                long n = ((Number)v).longValue();
                // Negative values, the Long.MAX_VALUE sentinel and implausible
                // values are skipped.
                if (n < 0 || n == Long.MAX_VALUE
                    || (key.equals("cpu_percent") && n > 100)
                    || ((key.equals("mtu") || key.equals("processors")) && n == 0)) return;
                b.put(key, n);
            }
            else if (v instanceof String)
            {
                String value = ((String)v).trim();
                // "unavailable" in any letter case is treated as a marker rather than a value, and
                // text longer than 256 characters after trimming is dropped.
                if (value.isEmpty() || value.equalsIgnoreCase("unavailable")
                    || value.length() > 256) return;
                b.put(key, value);
            }
        }
        catch (Exception | LinkageError unavailable)
        {
            // An unavailable field is simply omitted.
        }
    }
}
