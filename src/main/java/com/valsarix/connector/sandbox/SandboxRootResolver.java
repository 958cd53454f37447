/*
 * Looks up the sandbox root component through a station:|slot: ORD and, only when that lookup
 * yields nothing, adds a BFolder directly under the station. The root path is normalised once in
 * the constructor and reused by every lookup. tryResolve and tryResolveChild return null on any
 * failure, while validateOrCreate throws when the path is nested or the name is not a plain
 * identifier.
 */
package com.valsarix.connector.sandbox;

import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

/**
 * Validates or auto-creates the configured sandbox root folder in the station database.
 *
 * <p>{@link #validateOrCreate()} creates a missing sandbox root as a top-level folder
 * in {@code /} using {@link BFolder}.
 *
 * <p>Only top-level sandbox roots (a single slot name directly under the station root)
 * are auto-created. Deeper paths like {@code /demo/folder} must be pre-created manually.
 */
public final class SandboxRootResolver {

    private static final Logger log = Logger.getLogger("com.valsarix.connector.sandbox");

    private final String sandboxRoot;  // normalised, no trailing slash

    /**
     * @param sandboxRoot The sandbox root path as configured (e.g. {@code /valsarix}).
     */
    public SandboxRootResolver(String sandboxRoot) {
        if (sandboxRoot == null || sandboxRoot.trim().isEmpty()) {
            throw new IllegalArgumentException("sandboxRoot must not be empty");
        }
        // Separators are unified, a leading '/' added and trailing slashes dropped, so "valsarix\"
        // becomes "/valsarix"; inner double slashes are kept, and "/" alone becomes an empty string.
        String norm = sandboxRoot.trim().replace('\\', '/');
        if (!norm.startsWith("/")) norm = "/" + norm;
        norm = norm.replaceAll("/+$", "");
        this.sandboxRoot = norm;
    }

    /**
     * Ensure the sandbox root exists in the station. Creates it as a top-level folder if absent.
     *
     * @return The {@link BComponent} bound to the sandbox root.
     * @throws Exception with a clear message if creation fails or the path is too deep to auto-create.
     */
    public BComponent validateOrCreate() throws Exception {
        // An existing root is returned unchanged; creation runs only when resolution gives null,
        // which also happens when the lookup throws.
        BComponent existing = tryResolve();
        if (existing != null) {
            log.info("SandboxRootResolver: sandbox root exists at " + sandboxRoot);
            return existing;
        }

        return createTopLevelFolder();
    }

    /**
     * Resolve the sandbox root component without creating it.
     * Returns null if not found (and lets the caller decide).
     */
    public BComponent tryResolve() {
        try {
            String ord = "station:|slot:" + sandboxRoot;
            // Resolved with a null base object; any exception from making or resolving the ORD is
            // caught below and reported as null.
            BObject obj = BOrd.make(ord).get(null);
            if (obj instanceof BComponent) {
                return (BComponent) obj;
            }
            // An object that is not a BComponent yields the same null as a missing root, so
            // validateOrCreate goes on to try creation.
            log.warning("SandboxRootResolver: ORD resolved but is not a BComponent: "
                    + obj.getClass().getName());
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolve a component relative to the sandbox root.
     *
     * @param relativeSlotPath Path relative to sandbox root (e.g. {@code Zone1} or {@code Zone1/AHU1}).
     * @return The resolved component, or null if not found.
     */
    public BComponent tryResolveChild(String relativeSlotPath) {
        if (relativeSlotPath == null || relativeSlotPath.isEmpty()) {
            return tryResolve();
        }
        // The relative path is appended as given after one '/', so "Zone1/AHU1" under "/valsarix"
        // resolves station:|slot:/valsarix/Zone1/AHU1; non-components and failures both give null.
        String fullPath = sandboxRoot + "/" + relativeSlotPath;
        try {
            String ord = "station:|slot:" + fullPath;
            BObject obj = BOrd.make(ord).get(null);
            return (obj instanceof BComponent) ? (BComponent) obj : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the configured sandbox root slot path (normalised, no trailing slash).
     */
    public String getSandboxRoot() {
        return sandboxRoot;
    }

    // -------------------------------------------------------------------------
    //  Private helpers
    // -------------------------------------------------------------------------

    private BComponent createTopLevelFolder() throws Exception {
        // Top-level: exactly one segment under the station root, e.g. "/valsarix"
        String[] segs = sandboxRoot.split("/");
        // Splitting "/valsarix" gives ["", "valsarix"], length 2; "/demo/folder" gives three parts and
        // an empty root gives one, so both are rejected.
        if (segs.length != 2 || segs[1].isEmpty()) {
            throw new IllegalArgumentException(
                    "Auto-creation only supports single top-level paths (e.g. /valsarix). "
                            + "Configured path is: " + sandboxRoot);
        }

        String name = segs[1];
        // The name is checked before the station is touched, so a rejected name leaves the station
        // unchanged; it must start with a letter or underscore, so "valsarix" passes and "1zone"
        // fails.
        if (!isValidSlotName(name)) {
            throw new IllegalArgumentException(
                    "Sandbox root name '" + name + "' contains invalid characters. "
                            + "Use alphanumeric characters and underscores only.");
        }

        BStation station = Sys.getStation();
        BFolder folder = new BFolder();
        // The new folder is added under that name and the same instance is returned, so no second
        // lookup is needed.
        station.add(name, folder);
        log.info("SandboxRootResolver: created sandbox root /" + name);
        return folder;
    }

    private static boolean isValidSlotName(String name) {
        return name.matches("[a-zA-Z_][a-zA-Z0-9_]*");
    }
}
