/*
 * Carries the outcome of moving one ownership-scoped system folder under FILES: the ords before,
 * intended and after, the move and registry-update flags and counts, the cleanup status and the
 * reconciled old folder body. Every string starts empty rather than null, so readers can compare
 * or log fields without null checks.
 */
package com.valsarix.connector.files;

/**
 * Result DTO for ownership-scoped FILES system folder move.
 */
public final class FilesSystemReconcileResult {

    public String filesSystemOwnershipKey = "";
    public String oldFilesSystemOrd = "";
    public String desiredFilesSystemOrd = "";
    public String filesSystemOrdAfter = "";

    public boolean moveAttempted;
    public boolean movePerformed;
    public int filesSystemRegistryPrefixUpdates;
    public boolean oldFilesSystemExistsAfter;
    public boolean filesSystemRegistryUpdated;

    public String filesSystemCleanupStatus = "";
    public String reconciledOldSystemFolderBody = "";

    /** Result with only the cleanup status set, to {@code reason} or {@code "noop"} when null. */
    public static FilesSystemReconcileResult noop(String reason) {
        FilesSystemReconcileResult r = new FilesSystemReconcileResult();
        r.filesSystemCleanupStatus = reason != null ? reason : "noop";
        return r;
    }
}
