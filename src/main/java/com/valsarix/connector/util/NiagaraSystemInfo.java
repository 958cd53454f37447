/*
 * Supplies host, runtime and resource values to HealthMetadata by answering read(section, field)
 * for fixed keys. Each reader tries the platform service looked up at construction, then a Baja or
 * JVM fallback, catching Exception and LinkageError and returning null or -1 instead. metadata()
 * builds a fresh instance per call inside doPrivileged, so the platform lookup and the cached
 * network candidate last for one collection only.
 */
package com.valsarix.connector.util;

import com.valsarix.connector.view.HealthMetadata;
import com.sun.management.OperatingSystemMXBean;
import com.tridium.platform.BSystemPlatformService;

import java.lang.management.ManagementFactory;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.sys.Sys;

/**
 * Platform detail served through the {@link HealthMetadata} projection.
 * Each field is declared exactly once in {@link #read}.
 */
public final class NiagaraSystemInfo implements HealthMetadata.Source {

    /**
     * Looked up once per instance and may be null; every reader takes it as a parameter and
     * handles null.
     */
    private final BSystemPlatformService platform = platformService();
    private NetworkInfo.Candidate network;
    /**
     * A separate flag is needed because a null primary candidate is a valid answer; without it
     * every network field would rescan the interfaces.
     */
    private boolean networkRead;

    public static BSystemPlatformService platformService() {
        try {
            return (BSystemPlatformService) Sys.getService(BSystemPlatformService.TYPE);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    // ---- reads ---------------------------------------------------------

    /** Platform service version first, then the Baja runtime version. */
    public static String niagaraVersion(BSystemPlatformService p) {
        try {
            String v = p == null ? null : p.getNiagaraVersion();
            // A blank platform version falls through to the Baja runtime version, which is
            // returned untrimmed.
            if (v != null && !v.trim().isEmpty()) return v.trim();
        } catch (Exception | LinkageError ignored) {
        }
        try {
            Object v = Sys.getBajaVersion();
            return v == null ? null : v.toString();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Here Sys.getHostId is tried first and the platform value is the fallback, returned
     * untrimmed.
     */
    public static String hostId(BSystemPlatformService p) {
        try {
            String v = Sys.getHostId();
            if (v != null && !v.trim().isEmpty()) return v.trim();
        } catch (Exception | LinkageError ignored) {
        }
        try {
            return p == null ? null : p.getHostId();
        } catch (Exception | LinkageError ig) {
            return null;
        }
    }

    public static String hostIdStatus(BSystemPlatformService p) {
        try {
            Object v = p == null ? null : p.getHostIdStatus();
            return v == null ? null : v.toString();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    public static String stationName(BSystemPlatformService p) {
        try {
            // The running station's name wins; the platform service's name is used only when there
            // is no station or the call fails.
            if (Sys.getStation() != null) return Sys.getStation().getStationName();
        } catch (Exception | LinkageError ignored) {
        }
        try {
            return p == null ? null : p.getStationName();
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Platform service CPU usage first, then the JVM's system CPU load; -1 when neither is available.
     */
    public static int cpuPercent(BSystemPlatformService p) {
        try {
            // Any platform value outside 0 to 100, not only -1, falls through to the JVM load.
            int v = p == null ? -1 : p.getCurrentCpuUsage();
            if (v >= 0 && v <= 100) return v; // -1 = unavailable; never report it as 0%
        } catch (Exception | LinkageError ignored) {
        }
        // JVM load is in [0..1]; scale to percent.
        try {
            double load = ((OperatingSystemMXBean)
                    ManagementFactory.getOperatingSystemMXBean()).getSystemCpuLoad();
            // A load of 0.237 rounds to 24; a negative load, which the JVM reports when it has no
            // figure, gives -1.
            return load >= 0.0 && load <= 1.0 ? (int) Math.round(load * 100.0) : -1;
        } catch (Exception | LinkageError e) {
            return -1;
        }
    }

    /**
     * Physical memory in MB: platform service KB figures first, then the JVM's OS bean;
     * -1 when neither can answer.
     */
    public static long physicalMemoryMb(BSystemPlatformService p, boolean free) {
        try {
            // The free flag picks free or total memory on both paths; the platform figures are int
            // kilobytes, so 8388608 KB gives 8192 MB.
            int kb = p == null ? -1
                    : (free ? p.getFreePhysicalMemory() : p.getTotalPhysicalMemory());
            if (kb >= 0) return kilobytesToMb(kb);
        } catch (Exception | LinkageError ignored) {
        }
        try {
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            return bytesToMb(free ? os.getFreePhysicalMemorySize() : os.getTotalPhysicalMemorySize());
        } catch (Exception | LinkageError e) {
            return -1;
        }
    }

    /** Bytes to MB; negative values and Long.MAX_VALUE map to -1 ("no info"). */
    public static long bytesToMb(long bytes) {
        // 3221225472 bytes gives 3072; Long.MAX_VALUE is what Runtime.maxMemory reports when the
        // heap has no limit.
        return bytes < 0 || bytes == Long.MAX_VALUE ? -1 : bytes / (1024L * 1024L);
    }

    /** Kilobytes to MB; negative values map to -1. */
    public static long kilobytesToMb(long kilobytes) {
        // Integer division truncates, so 1500 KB reports as 1 MB.
        return kilobytes < 0 ? -1 : kilobytes / 1024L;
    }

    @Override
    public Object read(String section, String field) throws Exception {
        // Keys join section and field with a dot, so an empty section produces
        // ".connector_version"; numbers come back boxed, Long for memory and Integer for
        // processors.
        switch (section + "." + field) {
            case ".connector_version":
                // Which valsarix-connector module version is loaded.
                return ValsarixVersion.getRuntimeModuleVersion(NiagaraSystemInfo.class);
            case "niagara.version":           return niagaraVersion(platform);
            case "niagara.vendor":            return Sys.getBajaVendor();
            case "niagara.station_name":      return stationName(platform);
            case "niagara.host_id":           return hostId(platform);
            case "niagara.host_id_status":    return hostIdStatus(platform);
            case "niagara.platform_model":    return platform == null ? null : platform.getModel();
            case "runtime.java_version":      return System.getProperty("java.version");
            case "runtime.java_vendor":       return System.getProperty("java.vendor");
            case "runtime.os":                return System.getProperty("os.name");
            case "runtime.os_version":        return System.getProperty("os.version");
            case "runtime.arch":              return System.getProperty("os.arch");
            case "runtime.uptime_seconds":
                return ManagementFactory.getRuntimeMXBean().getUptime() / 1000L;
            case "network.hostname":          return Sys.getHostName();
            case "resources.processors":      return Runtime.getRuntime().availableProcessors();
            case "resources.cpu_percent":     return cpuPercent(platform);
            case "resources.physical_memory_total_mb": return physicalMemoryMb(platform, false);
            case "resources.physical_memory_free_mb":  return physicalMemoryMb(platform, true);
            case "resources.jvm_heap_used_mb":
                return bytesToMb(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            case "resources.jvm_heap_max_mb":
                return bytesToMb(Runtime.getRuntime().maxMemory());
            case "resources.jvm_non_heap_used_mb":
                return bytesToMb(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed());
        }
        // Unmatched keys land here; any other section returns null, and network.hostname never
        // reaches the lazy lookup because it matched above.
        if (!section.equals("network")) return null;
        if (!networkRead) {
            // Resolve the primary interface once per instance.
            network = NetworkInfo.primary();
            networkRead = true;
        }
        if (network == null) return null;
        switch (field) {
            case "primary_interface": return network.name;
            case "private_ipv4":      return network.address.isSiteLocalAddress()
                    ? network.address.getHostAddress() : null;
            case "mac":               return AccessController.doPrivileged(
                    (PrivilegedAction<String>) () -> {
                        try {
                            return NetworkInfo.formatMac(
                                    network.networkInterface.getHardwareAddress());
                        } catch (Exception e) {
                            return null;
                        }
                    });
            // A SocketException from getMTU is not caught here and propagates out of read.
            case "mtu":               return network.networkInterface.getMTU();
            default:                  return null;
        }
    }

    /**
     * This host's projected metadata, collected inside a {@code doPrivileged} block.
     */
    public static String metadata() {
        return AccessController.doPrivileged(
                (PrivilegedAction<String>) () -> HealthMetadata.collect(new NiagaraSystemInfo()));
    }
}
