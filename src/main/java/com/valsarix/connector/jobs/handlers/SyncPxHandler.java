/*
 * Handles a sync_px job end to end. It checks the payload and builds one sanitised FILES target in
 * three forms: a relative path, a canonical caret ORD and a path body. It then reconciles the
 * per-system folder entry, filesSystem:<id>, before it looks at the schematic's own entry,
 * schematic:<id>. When the registered ORD differs from the target, it tries to move the old file,
 * then always writes the XML to the target and purges stale copies. The schematic entry is
 * repointed only once the old body is gone, and empty old directories are removed only after that.
 * The outcome is one flat JSON object whose status tells full success apart from the
 * partial-success cases.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.files.FilesSystemReconcileResult;
import com.valsarix.connector.files.OwnedFileMove;
import com.valsarix.connector.files.OwnedFilesTreeCleanup;
import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;
import com.valsarix.connector.ownership.OwnedEntry;
import com.valsarix.connector.ownership.OwnershipRegistry;
import com.valsarix.connector.sandbox.SandboxGuard;
import com.valsarix.connector.sandbox.SandboxRootResolver;
import com.valsarix.connector.util.PxFileOrd;
import com.valsarix.connector.util.SimpleJson;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;

/**
 * Writes a schematic PX file into the sandbox FILES tree under its system folder
 * and records the resulting file ORD in the ownership registry.
 */
public final class SyncPxHandler implements JobHandler {

    /**
     * Every message from this handler starts with "VALSARIX sync_px", so its lines can be filtered
     * out of the shared job logger.
     */
    private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

    /**
     * Supplies the sandbox root, from which the FILES root segment is derived again on every job.
     */
    private final SandboxRootResolver resolver;
    /**
     * Consulted before any target is used and before old paths are moved or deleted. Rejections
     * surface as exceptions: some call sites catch SecurityException and skip the step, while
     * others let it abort the job.
     */
    private final SandboxGuard        guard;
    /**
     * Holds both the schematic:<id> and filesSystem:<id> entries. handle reads and writes it at
     * several points, so what it stores between jobs decides what counts as an old or stale path.
     */
    private final OwnershipRegistry   registry;

    public SyncPxHandler(SandboxRootResolver resolver, SandboxGuard guard, OwnershipRegistry registry) {
        this.resolver = resolver;
        this.guard    = guard;
        this.registry = registry;
    }

    /**
     * Payload problems, ownership conflicts and refusals return an error JobResult without writing
     * the PX file. reconcileFilesSystemFolder runs before the conflict and existing-file checks,
     * so even a refused job may already have moved the system folder and repointed its registry
     * entry. A target no candidate ORD can create ends in an IOException, and a guard rejection of
     * the target propagates unchanged.
     */
    @Override
    public JobResult handle(EdgeJob job) throws Exception {
        log.info("VALSARIX sync_px: job received job_id=" + job.getJobId());
        // Both IDs become parts of registry keys, so zero and negative values are rejected before
        // any key is built.
        int systemId = job.payloadInt("system_id");
        if (systemId <= 0) {
            return JobResult.error("Missing or invalid payload field: system_id");
        }
        int schematicId = job.payloadInt("schematic_id");
        if (schematicId <= 0) {
            return JobResult.error("Missing or invalid payload field: schematic_id");
        }

        // px_xml is read first with SimpleJson's string-field lookup on the raw payload JSON.
        // payloadString is used only when that lookup yields null, and an empty result from either
        // is rejected below.
        String pxXml = SimpleJson.getJsonStringField(job.getPayloadJson(), "px_xml");
        if (pxXml == null) {
            pxXml = job.payloadString("px_xml");
        }
        if (pxXml == null || pxXml.isEmpty()) {
            return JobResult.error("Missing or empty payload field: px_xml");
        }
        // design_id is not checked. It is only passed to the registry with both the schematic and
        // the folder entries, so a 0 is stored as is.
        int designId = job.payloadInt("design_id");

        String systemNameRaw = job.payloadString("system_name");
        // A blank or missing system name falls back to System_<id>; system_id 12 gives System_12.
        // That value is then slot-sanitised like any other name, and renaming the system between
        // jobs changes the desired folder, which triggers folder reconciliation.
        String systemName = systemNameRaw != null ? systemNameRaw.trim() : "";
        if (systemName.isEmpty()) {
            systemName = "System_" + systemId;
            log.warning("VALSARIX sync_px: system_name missing; using fallback " + systemName);
        }

        String schematicName = job.payloadString("schematic_name");
        if (schematicName != null) {
            schematicName = schematicName.trim();
        }

        String filenameRaw = job.payloadString("filename");
        if (filenameRaw != null) {
            filenameRaw = filenameRaw.trim();
        }

        // Order of choice: an explicit filename, then schematic_name sanitised with toSlotName
        // plus ".px", else an error. A filename given as blank after trimming counts as missing.
        final String filenameUsed;
        if (filenameRaw != null && !filenameRaw.isEmpty()) {
            filenameUsed = filenameRaw;
        } else if (schematicName != null && !schematicName.isEmpty()) {
            filenameUsed = SyncDeviceHandler.toSlotName(schematicName) + ".px";
            log.info("VALSARIX sync_px: filename missing; using schematic_name-derived " + filenameUsed);
        } else {
            return JobResult.error("Missing payload field: filename (or schematic_name for fallback)");
        }

        // The check ignores case, so "Main.PX" passes. The last three characters are then cut off
        // and the name is rebuilt as toSlotName("Main") + ".px", always with a lowercase
        // extension.
        if (!filenameUsed.toLowerCase().endsWith(".px")) {
            return JobResult.error("filename must end with .px (got: " + filenameUsed + ")");
        }

        String baseName = filenameUsed.substring(0, filenameUsed.length() - 3);
        String safeBase = SyncDeviceHandler.toSlotName(baseName);
        String safeFilename = safeBase + ".px";

        // The identity is always schematic:<schematic_id>. A different ownership_key in the
        // payload is only logged and never used, so neither registry lookups nor conflict checks
        // follow it.
        String registryKey = "schematic:" + schematicId;
        String payloadOwnershipKey = job.payloadString("ownership_key");
        if (payloadOwnershipKey != null && !payloadOwnershipKey.trim().isEmpty()
                && !registryKey.equals(payloadOwnershipKey.trim())) {
            log.warning("VALSARIX sync_px: ignoring payload ownership_key=" + payloadOwnershipKey.trim()
                    + " (canonical identity is " + registryKey + ")");
        }
        // replace_existing decides whether a file at the target that this schematic does not
        // already own may be overwritten; see the branches after the conflict check.
        boolean replace = job.payloadBoolean("replace_existing");

        // All later same-path tests compare these canonical forms. filesRel feeds the guard and
        // the move/rename classification, desiredCanon is the value compared and stored in the
        // registry, and desiredBody is used for existence checks and as the move destination.
        String filesRootSeg = PxFileOrd.filesRootSegment(resolver.getSandboxRoot());
        String safeSystem = SyncDeviceHandler.toSlotName(systemName);
        String filesRel = PxFileOrd.filesRelativePath(filesRootSeg, safeSystem, safeFilename);
        String desiredCanon = PxFileOrd.canonicalFileOrd(PxFileOrd.toFileCaretOrd(filesRel));
        String desiredBody = PxFileOrd.filePathBody(desiredCanon);

        // Both guard checks run before any registry or file change. Neither is caught here, so a
        // rejection aborts the job.
        guard.assertWithinFilesRelativePath(filesRel);
        guard.assertWithinFilesCaretOrd(desiredCanon);

        // Runs before the schematic entry is read because it may call updateSlotOrd and the prefix
        // rewrite on the registry. The read below therefore sees whatever those calls stored.
        FilesSystemReconcileResult fsResult = reconcileFilesSystemFolder(systemId, designId, filesRootSeg, safeSystem, guard);
        log.info("VALSARIX sync_px: files_system telemetry ownership_key=" + fsResult.filesSystemOwnershipKey
                + " old_ord=" + (fsResult.oldFilesSystemOrd.isEmpty() ? "(none)" : fsResult.oldFilesSystemOrd)
                + " desired_ord=" + fsResult.desiredFilesSystemOrd
                + " move_attempted=" + fsResult.moveAttempted
                + " move_performed=" + fsResult.movePerformed
                + " prefix_updates=" + fsResult.filesSystemRegistryPrefixUpdates
                + " cleanup_status=" + fsResult.filesSystemCleanupStatus);

        // registryOrdBefore is the stored ORD trimmed, or empty when there is no entry.
        // existingCanon is its canonical form.
        OwnedEntry regEntry = registry.get(registryKey);
        String registryOrdBefore = regEntry != null && regEntry.slotOrd != null && !regEntry.slotOrd.isEmpty()
                ? regEntry.slotOrd.trim() : "";
        String existingCanon = registryOrdBefore.isEmpty() ? "" : PxFileOrd.canonicalFileOrd(registryOrdBefore);
        String staleBody = "";
        // staleBody prefers the body parsed from the stored spelling and falls back to the
        // canonical one when that parse gives an empty string.
        if (!existingCanon.isEmpty()) {
            staleBody = PxFileOrd.filePathBody(registryOrdBefore);
            if (staleBody.isEmpty()) {
                staleBody = PxFileOrd.filePathBody(existingCanon);
            }
        }
        // True only when a prior ORD was stored and it names a different file than the target, so
        // a first-time write is never treated as a move.
        boolean reconcilePaths = !existingCanon.isEmpty()
                && !PxFileOrd.sameCanonicalFileOrd(existingCanon, desiredCanon);

        log.info("VALSARIX sync_px: DIAG schematic_id=" + schematicId
                + " registry_ord_before=" + (registryOrdBefore.isEmpty() ? "(none)" : registryOrdBefore)
                + " registry_canon_before=" + (existingCanon.isEmpty() ? "(none)" : existingCanon)
                + " desired_ord=" + desiredCanon
                + " desired_body=" + desiredBody
                + " stale_body=" + (staleBody.isEmpty() ? "(none)" : staleBody)
                + " path_changed=" + reconcilePaths);

        // A different registry key that already owns the same canonical PX ORD blocks the write,
        // whatever replace_existing says.
        String conflict = registry.findConflictingPxFileOwner(desiredCanon, registryKey);
        if (conflict != null) {
            return JobResult.error("Cannot write PX; target file already owned by " + conflict);
        }

        // Snapshot taken before any move or write; the branches below decide on it rather than
        // checking again.
        BIFile atDesired = OwnedFileMove.resolveFile(desiredCanon, null);
        // Without replace, an existing target file is tolerated only when this schematic's entry
        // already names exactly that ORD. For example, an entry at .../Systems/A/... with the
        // target at the same ORD passes, while any other entry or no entry is refused.
        if (!replace && atDesired != null) {
            if (regEntry == null || !PxFileOrd.sameCanonicalFileOrd(existingCanon, desiredCanon)) {
                return JobResult.error("Refusing to write PX: a file already exists at the target FILES path "
                        + "and replace_existing=false");
            }
        }

        // Idempotent case: the registry already names the target and the file exists, so nothing
        // is moved or written. The result is already_exists, with write_performed false and no
        // empty-directory cleanup. When the registered target file is missing, control falls
        // through and rewrites it.
        if (!replace) {
            if (regEntry != null && PxFileOrd.sameCanonicalFileOrd(existingCanon, desiredCanon)) {
                if (atDesired != null) {
                    boolean bodyThere = OwnedFileMove.existsByBody(desiredBody, null);
                    log.info("VALSARIX sync_px: DIAG already_exists schematic_id=" + schematicId
                            + " registry_unchanged file_ord=" + desiredCanon);
                    String filesSystemOrdReport = "";
                    // The folder ORD is read back from the registry so the reply shows what
                    // reconciliation left stored, in canonical form, or empty.
                    OwnedEntry filesSystemEntry = registry.get("filesSystem:" + systemId);
                    if (filesSystemEntry != null && filesSystemEntry.slotOrd != null && !filesSystemEntry.slotOrd.trim().isEmpty()) {
                        filesSystemOrdReport = PxFileOrd.canonicalFileOrd(filesSystemEntry.slotOrd.trim());
                    }
                    // The old folder counts as deleted when reconciliation had no old body, or
                    // when that body no longer exists as a directory.
                    boolean oldFilesSystemDeleted = fsResult.reconciledOldSystemFolderBody.isEmpty()
                            || !OwnedFilesTreeCleanup.directoryExists(fsResult.reconciledOldSystemFolderBody, guard);
                    return JobResult.success(buildResult("already_exists", registryKey, systemId, schematicId,
                            desiredCanon, registryOrdBefore.isEmpty() ? null : registryOrdBefore,
                            existingCanon.isEmpty() ? null : existingCanon, desiredCanon, true,
                            safeFilename, atDesired, false, false, false, false, false,
                            bodyThere, bodyThere, false,
                            bodyThere, bodyThere, null, job, fsResult, OwnedFilesTreeCleanup.OldEmptyDirsCleanupResult.none(),
                            oldFilesSystemDeleted, filesSystemOrdReport));
                }
            } else if (regEntry == null && atDesired != null) {
                return JobResult.error("Refusing to write PX: file already exists at target and is not owned by "
                        + registryKey + " (set replace_existing=true after claiming ownership in SaaS)");
            }
        } else if (regEntry == null && atDesired != null) {
            // With replace and no prior entry, the existing target file is overwritten below and
            // claimed when the schematic key is registered.
            log.info("VALSARIX sync_px: replace_existing with no registry entry; claiming " + desiredCanon);
        }

        // Creates the directory chain before the move or the write, so both have a parent
        // directory; directories that already exist are tolerated.
        ensureGraphicsDirectories(filesRootSeg, safeSystem);

        BIFile oldResolved = null;
        String oldPhysicalPath = "";
        // The old file is resolved first by its stored spelling and then by its canonical form,
        // since either may be the one that resolves. The physical path is used only for logging.
        if (!registryOrdBefore.isEmpty()) {
            oldResolved = OwnedFileMove.resolveFile(registryOrdBefore, null);
            if (oldResolved == null) {
                oldResolved = OwnedFileMove.resolveFile(existingCanon, null);
            }
            if (oldResolved != null) {
                oldPhysicalPath = OwnedFileMove.physicalPathForLogging(oldResolved);
            }
        }
        // Always false when the old and new bodies are the same, so rewriting a file in place
        // never reports a stale file.
        boolean oldExistsBefore = !staleBody.isEmpty()
                && !staleBody.equals(desiredBody)
                && OwnedFileMove.existsByBody(staleBody, null);
        log.info("VALSARIX sync_px: DIAG resolved_old physical_path="
                + (oldPhysicalPath.isEmpty() ? "(none)" : oldPhysicalPath)
                + " old_exists_before=" + oldExistsBefore);

        // The absolute ORD of the resolved old file is a third spelling passed on as a delete
        // candidate. If it cannot be obtained, it is simply left out.
        String absFromOld = null;
        if (oldResolved != null) {
            try {
                absFromOld = String.valueOf(oldResolved.getAbsoluteOrd());
            } catch (Exception ignore) {
                absFromOld = null;
            }
        }
        // purgeStaleFiles skips null and blank entries in this list, so missing spellings need no
        // filtering here.
        List<String> deleteCandidates = PxFileOrd.deleteCandidateOrds(registryOrdBefore, existingCanon, absFromOld);

        // A move is tried only for a path change with a resolvable BAbstractFile and a distinct
        // stale body. A failed move is logged at INFO and does not stop the job: the write below
        // still creates the target, and the purge deals with the old file.
        boolean moveAttempted = false;
        boolean movePerformed = false;
        if (reconcilePaths && oldResolved instanceof BAbstractFile
                && !staleBody.isEmpty() && !staleBody.equals(desiredBody)) {
            moveAttempted = true;
            try {
                // The old-path sandbox check sits inside the same try, so a rejection only skips
                // the move instead of aborting the job.
                assertPxOldPathAllowed(registryOrdBefore.isEmpty() ? existingCanon : registryOrdBefore);
                OwnedFileMove.moveFile((BAbstractFile) oldResolved, desiredBody, guard, Context.NULL);
                movePerformed = true;
                log.info("VALSARIX sync_px: DIAG move_attempted=true move_performed=true");
            } catch (Exception ex) {
                log.log(Level.INFO, "VALSARIX sync_px: DIAG move_attempted=true move_performed=false", ex);
            }
        } else {
            log.info("VALSARIX sync_px: DIAG move_attempted=" + moveAttempted + " move_performed=" + movePerformed);
        }

        // The XML is always encoded as UTF-8 and written whole, replacing any file the move may
        // have placed at the target.
        byte[] bytes = pxXml.getBytes(StandardCharsets.UTF_8);
        log.info("VALSARIX sync_px: DIAG write_attempted=true bytes=" + bytes.length + " target=" + desiredCanon);
        BIFile outFile = null;
        Exception lastWriteEx = null;
        // Each resolvable spelling of the target ORD is tried in order, and the first that yields
        // a file is used. Only the last failure is kept for the error report.
        for (String ord : PxFileOrd.toResolvableOrdCandidates(desiredCanon)) {
            try {
                outFile = BajaFileUtil.createFileToOverwrite(BOrd.make(ord), Context.NULL);
                log.info("VALSARIX sync_px: write using ord=" + ord);
                break;
            } catch (Exception e) {
                lastWriteEx = e;
                log.fine("VALSARIX sync_px: createFileToOverwrite failed ord=" + ord + " — " + e.getMessage());
            }
        }
        // Reached when every candidate failed; the schematic entry has not been changed yet. An
        // IOException cause is rethrown as is, and any other cause is wrapped in a new IOException
        // carrying its message.
        if (outFile == null) {
            log.severe("VALSARIX sync_px: DIAG write_failed registry_NOT_updated schematic_id=" + schematicId
                    + " reason=" + (lastWriteEx != null ? lastWriteEx.getMessage() : "unknown"));
            if (lastWriteEx instanceof IOException) {
                throw (IOException) lastWriteEx;
            }
            throw new IOException("Could not create PX file for " + desiredCanon
                    + (lastWriteEx != null ? ": " + lastWriteEx.getMessage() : ""));
        }
        // try-with-resources closes the stream even when the write throws.
        try (OutputStream os = outFile.getOutputStream()) {
            os.write(bytes);
        }

        // The ORD the created file reports for itself, in canonical form, is what gets registered.
        // desiredCanon is used only when that form comes out empty.
        String finalCanon = PxFileOrd.canonicalFileOrd(String.valueOf(outFile.getAbsoluteOrd()));
        if (finalCanon.isEmpty()) {
            finalCanon = desiredCanon;
        }
        log.info("VALSARIX sync_px: DIAG write_performed=true final_canon=" + finalCanon);

        // The purge runs only on a path change whose stale body still exists. A second pass runs
        // if the first left the body in place, and both passes skip finalCanon, so the new file is
        // never removed.
        boolean deleteAttempted = false;
        if (reconcilePaths && !staleBody.isEmpty() && !staleBody.equals(desiredBody)) {
            if (OwnedFileMove.existsByBody(staleBody, null)) {
                deleteAttempted = true;
                purgeStaleFiles(deleteCandidates, finalCanon);
                if (OwnedFileMove.existsByBody(staleBody, null)) {
                    purgeStaleFiles(deleteCandidates, finalCanon);
                }
            }
        }

        // Checked again after the purge; this value decides whether the registry may move to the
        // new ORD.
        boolean oldExistsAfter = !staleBody.isEmpty()
                && !staleBody.equals(desiredBody)
                && OwnedFileMove.existsByBody(staleBody, null);
        log.info("VALSARIX sync_px: DIAG delete_attempted=" + deleteAttempted + " old_exists_after=" + oldExistsAfter);

        // The registry moves to the new ORD unless a path change left the old body in place. For
        // example, if old .../A/Graphics/x.px still exists after both purge passes, the entry
        // stays at the old ORD so a later sync can retry the cleanup.
        boolean registryMayUpdate = !reconcilePaths
                || staleBody.isEmpty()
                || staleBody.equals(desiredBody)
                || !oldExistsAfter;

        String registryOrdAfter = registryOrdBefore;
        boolean registryUpdated = false;
        if (registryMayUpdate) {
            registry.register(registryKey, finalCanon, "px_file", designId);
            registryUpdated = true;
            // Read back so the reply shows what the registry actually stored, falling back to
            // finalCanon when the entry or its ORD is null.
            OwnedEntry after = registry.get(registryKey);
            registryOrdAfter = after != null && after.slotOrd != null ? after.slotOrd.trim() : finalCanon;
            log.info("VALSARIX sync_px: DIAG registry_after_update schematic_id=" + schematicId
                    + " registry_ord_after=" + registryOrdAfter);
        } else {
            log.warning("VALSARIX sync_px: DIAG registry_NOT_updated stale file remains schematic_id="
                    + schematicId + " stale_body=" + staleBody + " (deploy_sync_px must retry cleanup)");
        }

        OwnedFilesTreeCleanup.OldEmptyDirsCleanupResult pxCleanupDirs = OwnedFilesTreeCleanup.OldEmptyDirsCleanupResult.none();
        // Needs the registry already repointed and the old file gone. The system folder is taken
        // two levels above each file body (file, then its directory, then that directory's
        // parent). Cleanup is skipped when both sides share one system folder or either is not a
        // valid owned system folder body.
        if (registryUpdated && reconcilePaths && !oldExistsAfter && !staleBody.isEmpty()) {
            String staleSys = OwnedFileMove.parentDirectoryBody(
                    OwnedFileMove.parentDirectoryBody(staleBody));
            String newSys = OwnedFileMove.parentDirectoryBody(
                    OwnedFileMove.parentDirectoryBody(desiredBody));
            if (OwnedFilesTreeCleanup.isValidOwnedSystemFolderBody(staleSys)
                    && OwnedFilesTreeCleanup.isValidOwnedSystemFolderBody(newSys)
                    && !staleSys.equals(newSys)) {
                pxCleanupDirs = OwnedFilesTreeCleanup.removeOldEmptyGraphicsAndSystemDirs(staleSys, newSys, guard);
            }
        }

        // Refreshed here because the PX move, the purge and the directory cleanup since
        // reconciliation may have changed whether the old folder still exists.
        if (!fsResult.reconciledOldSystemFolderBody.isEmpty()) {
            fsResult.oldFilesSystemExistsAfter = OwnedFilesTreeCleanup.directoryExists(
                    fsResult.reconciledOldSystemFolderBody, guard);
        }

        // Nominal status is created for a first registration, a move/rename label for a path
        // change, and updated otherwise.
        boolean hadReg = regEntry != null;
        String nominalStatus;
        if (!hadReg) {
            nominalStatus = "created";
        } else if (reconcilePaths) {
            // Classified from the old canonical ORD against the new relative path; see
            // refineMoveRenameStatus.
            nominalStatus = refineMoveRenameStatus(existingCanon, filesRel);
        } else {
            nominalStatus = "updated";
        }

        // Deferred means a path change whose empty-directory cleanup could not run, because the
        // registry stayed put or the old file remains.
        boolean staleEmptyDirsDeferred = reconcilePaths && (!registryUpdated || oldExistsAfter);
        log.info("VALSARIX sync_px: DIAG summary schematic_id=" + schematicId
                + " registry_updated=" + registryUpdated
                + " nominal_status=" + nominalStatus
                + " stale_empty_dirs_deferred=" + staleEmptyDirsDeferred);

        // Order of outcomes: a remaining stale file comes first, then old empty directories left
        // behind, then a failed folder move that left the old folder, and otherwise the nominal
        // status.
        boolean staleRemains = reconcilePaths && oldExistsAfter;
        // Leftover directories count only when the cleanup actually ran, not when it was skipped
        // as same-system or invalid.
        boolean oldEmptyDirsRemain = pxCleanupDirs.oldDirsStillPresent && !pxCleanupDirs.skippedSameSystemOrInvalid;
        boolean moveFailedOldRemains = !staleRemains && registryUpdated
                && "move_failed".equals(fsResult.filesSystemCleanupStatus)
                && fsResult.oldFilesSystemExistsAfter;

        String statusOut;
        if (staleRemains) {
            statusOut = "stale_file_remains";
        } else if (registryUpdated) {
            statusOut = nominalStatus;
        } else {
            statusOut = "stale_file_remains";
        }
        if (!staleRemains && registryUpdated && oldEmptyDirsRemain) {
            statusOut = "old_empty_files_dirs_remain";
        } else if (!staleRemains && registryUpdated && moveFailedOldRemains) {
            statusOut = "partial_success";
        }

        // The old folder counts as deleted when there was none to reconcile or it no longer exists
        // after all of the cleanup above.
        boolean oldFilesSystemDeleted = fsResult.reconciledOldSystemFolderBody.isEmpty()
                || !OwnedFilesTreeCleanup.directoryExists(fsResult.reconciledOldSystemFolderBody, guard);

        String filesSystemOrdReport = "";
        // Reports the folder ORD as the registry holds it after this job, in canonical form; empty
        // when there is no entry or it is blank.
        OwnedEntry filesSystemEntry = registry.get("filesSystem:" + systemId);
        if (filesSystemEntry != null && filesSystemEntry.slotOrd != null && !filesSystemEntry.slotOrd.trim().isEmpty()) {
            filesSystemOrdReport = PxFileOrd.canonicalFileOrd(filesSystemEntry.slotOrd.trim());
        }

        // The existence flags by body are passed twice and fill both the old_exists_* and
        // exists_*_by_body fields. nominal_status is supplied only when a stale file remains, so
        // the caller can still see the status that would otherwise have applied.
        String dataJson = buildResult(statusOut, registryKey, systemId, schematicId, finalCanon,
                registryOrdBefore.isEmpty() ? null : registryOrdBefore,
                existingCanon.isEmpty() ? null : existingCanon,
                registryOrdAfter,
                registryUpdated, safeFilename, outFile, reconcilePaths, moveAttempted, movePerformed, true,
                deleteAttempted, oldExistsBefore, oldExistsAfter, staleEmptyDirsDeferred,
                oldExistsBefore, oldExistsAfter, staleRemains ? nominalStatus : null, job, fsResult, pxCleanupDirs,
                oldFilesSystemDeleted, filesSystemOrdReport);

        // These partial-success returns follow the same order as statusOut, so each message
        // matches the status in dataJson.
        if (staleRemains) {
            return JobResult.partialSuccess(dataJson,
                    "PX written to " + finalCanon + " but stale FILES body still exists: " + staleBody
                            + "; schematic registry left at previous ORD until the old file is removed");
        }
        if (!staleRemains && registryUpdated && oldEmptyDirsRemain) {
            return JobResult.partialSuccess(dataJson,
                    "PX and registry updated but empty old FILES directories remain under the former system folder");
        }
        if (!staleRemains && registryUpdated && moveFailedOldRemains) {
            return JobResult.partialSuccess(dataJson,
                    "FILES system folder BFileSystem.move failed; schematic PX may still reconcile; old folder may remain");
        }
        return JobResult.success(dataJson);
    }

    /**
     * Resolves each candidate spelling and deletes it, removing each file once even when several
     * spellings point to it, which is judged by its canonical absolute ORD. The file equal to
     * finalCanon is never deleted, candidates the sandbox rejects are skipped, and delete failures
     * are logged but swallowed, so callers must check existence again afterwards.
     */
    private void purgeStaleFiles(List<String> deleteCandidates, String finalCanon) {
        Set<String> removedCanon = new LinkedHashSet<>();
        for (String ord : deleteCandidates) {
            if (ord == null || ord.trim().isEmpty()) {
                continue;
            }
            BIFile f = PxFileOrd.resolveBiFile(ord, null);
            if (f == null) {
                continue;
            }
            String abs;
            try {
                abs = String.valueOf(f.getAbsoluteOrd());
            } catch (Exception e) {
                continue;
            }
            String c = PxFileOrd.canonicalFileOrd(abs);
            if (PxFileOrd.sameCanonicalFileOrd(c, finalCanon)) {
                continue;
            }
            if (removedCanon.contains(c)) {
                continue;
            }
            try {
                assertPxOldPathAllowed(ord);
            } catch (SecurityException se) {
                log.fine("VALSARIX sync_px: skip delete (sandbox) ord=" + ord);
                continue;
            }
            try {
                f.delete();
                // Recorded only after a successful delete, so when one spelling fails, the next
                // spelling of the same file may still try.
                removedCanon.add(c);
                log.info("VALSARIX sync_px: deleted stale PX canon=" + c + " ord=" + ord);
            } catch (Exception e) {
                log.log(Level.WARNING, "VALSARIX sync_px: delete failed ord=" + ord, e);
            }
        }
    }

    /**
     * Picks the guard check by the shape of the ORD. A canonical form that starts with file:^
     * (case ignored) is checked as a FILES caret ORD. Otherwise the part before a |file: separator
     * is checked as a sandbox path, or the whole ORD when there is no separator or it sits at
     * index 0. purgeStaleFiles relies on rejections arriving as SecurityException.
     */
    private void assertPxOldPathAllowed(String slotOrd) {
        String c = PxFileOrd.canonicalFileOrd(slotOrd);
        if (c.regionMatches(true, 0, PxFileOrd.FILE_CARET_PREFIX, 0, PxFileOrd.FILE_CARET_PREFIX.length())) {
            guard.assertWithinFilesCaretOrd(c);
            return;
        }
        int pipe = slotOrd.indexOf("|file:");
        if (pipe > 0) {
            guard.assertWithinSandbox(slotOrd.substring(0, pipe));
        } else {
            guard.assertWithinSandbox(slotOrd);
        }
    }

    /**
     * Compares the segment right after /Systems/ and the last path element of the old and new
     * relative paths. Old .../Systems/A/Graphics/x.px against new .../Systems/B/Graphics/y.px
     * gives moved_and_updated, A to A with x.px becoming y.px gives renamed, and A to B keeping
     * x.px gives moved. The leaf comparison ignores case but the system comparison does not, and
     * any path that cannot be parsed or is unchanged falls back to moved.
     */
    private static String refineMoveRenameStatus(String oldCanon, String newRel) {
        if (oldCanon == null || oldCanon.isEmpty()) {
            return "moved";
        }
        String oldRel = PxFileOrd.relativeAfterCaret(oldCanon);
        if (oldRel.isEmpty() || newRel.equals(oldRel)) {
            return "moved";
        }
        int oldSys = oldRel.indexOf("/Systems/");
        int newSys = newRel.indexOf("/Systems/");
        if (oldSys < 0 || newSys < 0) {
            return "moved";
        }
        String oldTail = oldRel.substring(oldSys + "/Systems/".length());
        String newTail = newRel.substring(newSys + "/Systems/".length());
        int oldSlash = oldTail.indexOf('/');
        int newSlash = newTail.indexOf('/');
        if (oldSlash < 0 || newSlash < 0) {
            return "moved";
        }
        String oldSysName = oldTail.substring(0, oldSlash);
        String newSysName = newTail.substring(0, newSlash);
        boolean systemChanged = !oldSysName.equals(newSysName);
        String oldLeaf = oldRel.substring(oldRel.lastIndexOf('/') + 1);
        String newLeaf = newRel.substring(newRel.lastIndexOf('/') + 1);
        boolean nameChanged = !oldLeaf.equalsIgnoreCase(newLeaf);
        if (systemChanged && nameChanged) {
            return "moved_and_updated";
        }
        if (systemChanged) {
            return "moved";
        }
        if (nameChanged) {
            return "renamed";
        }
        return "moved";
    }

    /**
     * Calls makeDir once for each prefix of root/Systems/<system>/Graphics, outermost first, so
     * every parent exists before its child is made. An IOException is taken to mean the directory
     * already exists and is logged at FINE; any other exception propagates out of handle.
     */
    private void ensureGraphicsDirectories(String filesRootSeg, String safeSystem) throws Exception {
        String[] parts = new String[] { filesRootSeg, "Systems", safeSystem, "Graphics" };
        StringBuilder acc = new StringBuilder();
        for (String part : parts) {
            if (acc.length() > 0) {
                acc.append('/');
            }
            acc.append(part);
            String caret = PxFileOrd.toCaretFilePath(acc.toString());
            try {
                FilePath fp = new FilePath(caret);
                BFileSystem.INSTANCE.makeDir(fp, Context.NULL);
                log.info("VALSARIX sync_px: FILES makeDir " + caret);
            } catch (IOException e) {
                log.fine("VALSARIX sync_px: makeDir (may already exist) " + caret + " — " + e.getMessage());
            }
        }
    }

    /**
     * Keeps filesSystem:<systemId> pointing at root/Systems/<safeSystem>. An invalid or
     * sandbox-rejected desired body returns with no change, no entry registers the desired ORD,
     * and an equal ORD is reported as unchanged. An invalid stored body stops, an absent old
     * folder repoints the entry directly, and otherwise the folder is moved before the registry
     * changes. Guard rejections and move failures are reported through the status rather than
     * thrown.
     */
    private FilesSystemReconcileResult reconcileFilesSystemFolder(int systemId, int designId, String filesRootSeg,
                                                                  String safeSystem, SandboxGuard guard) {
        FilesSystemReconcileResult r = new FilesSystemReconcileResult();
        String key = "filesSystem:" + systemId;
        r.filesSystemOwnershipKey = key;
        // The folder body is normalised before the validity check, so the same body feeds the
        // check, the ORD, the move destination and the prefix rewrite.
        String desiredBody = PxFileOrd.normalizeFilesRelativeBody(filesRootSeg + "/Systems/" + safeSystem);
        if (!OwnedFilesTreeCleanup.isValidOwnedSystemFolderBody(desiredBody)) {
            r.filesSystemCleanupStatus = "invalid_desired_files_system_body";
            log.warning("VALSARIX sync_px: files_system invalid desired body=" + desiredBody);
            return r;
        }
        r.desiredFilesSystemOrd = PxFileOrd.toFileCaretOrd(desiredBody);
        try {
            guard.assertWithinFilesCaretOrd(r.desiredFilesSystemOrd);
        } catch (SecurityException se) {
            r.filesSystemCleanupStatus = "sandbox_desired_rejected";
            return r;
        }
        OwnedEntry filesSystemEntry = registry.get(key);
        if (filesSystemEntry == null) {
            registry.register(key, r.desiredFilesSystemOrd, "files_system", designId);
            r.filesSystemRegistryUpdated = true;
            r.filesSystemOrdAfter = r.desiredFilesSystemOrd;
            r.filesSystemCleanupStatus = "registered";
            log.info("VALSARIX sync_px: files_system registered " + key + " -> " + r.desiredFilesSystemOrd);
            return r;
        }
        // Keeps the stored spelling for the reply, while comparisons use the canonical form.
        // filesSystemOrdAfter stays at the old ORD unless a repoint below succeeds.
        r.oldFilesSystemOrd = filesSystemEntry.slotOrd != null ? filesSystemEntry.slotOrd.trim() : "";
        String oldCanon = PxFileOrd.canonicalFileOrd(filesSystemEntry.slotOrd);
        String oldBody = PxFileOrd.filePathBody(oldCanon);
        r.filesSystemOrdAfter = oldCanon;
        if (PxFileOrd.sameCanonicalFileOrd(oldCanon, r.desiredFilesSystemOrd)) {
            r.filesSystemCleanupStatus = "unchanged";
            // Even when unchanged, whether the folder exists is recorded so the reply can show a
            // missing folder.
            r.oldFilesSystemExistsAfter = !oldBody.isEmpty()
                    && OwnedFilesTreeCleanup.directoryExists(oldBody, guard);
            return r;
        }
        if (!OwnedFilesTreeCleanup.isValidOwnedSystemFolderBody(oldBody)) {
            r.filesSystemCleanupStatus = "invalid_old_files_system_registry";
            log.warning("VALSARIX sync_px: files_system registry path invalid body=" + oldBody);
            return r;
        }
        r.reconciledOldSystemFolderBody = oldBody;
        r.moveAttempted = true;
        BIFile oldDirBi = OwnedFilesTreeCleanup.resolveDirectoryBiFile(oldBody, guard);
        // With no old folder there is nothing to move, so the entry is repointed and PX entries
        // under the old body are rewritten to the new one; the rewrite's result is reported as
        // prefix_updates.
        if (oldDirBi == null || !(oldDirBi instanceof BAbstractFile)) {
            registry.updateSlotOrd(key, r.desiredFilesSystemOrd);
            r.filesSystemRegistryPrefixUpdates = registry.rewritePxFileOrdsForFilesSystemFolderRename(oldBody, desiredBody);
            r.filesSystemRegistryUpdated = true;
            r.filesSystemOrdAfter = r.desiredFilesSystemOrd;
            r.movePerformed = false;
            r.filesSystemCleanupStatus = "old_absent_registry_repointed";
            r.oldFilesSystemExistsAfter = false;
            log.info("VALSARIX sync_px: files_system old folder absent; repointed prefix_updates="
                    + r.filesSystemRegistryPrefixUpdates);
            return r;
        }
        BAbstractFile oldDir = (BAbstractFile) oldDirBi;
        // Registry changes come only after a successful move, so a failed move or guard rejection
        // leaves every entry at the old folder. move_failed then records whether the old folder
        // still exists, which handle turns into partial_success.
        try {
            assertPxOldPathAllowed(oldCanon);
            OwnedFileMove.moveFilesSystemFolder(oldDir, desiredBody, guard, Context.NULL);
            r.movePerformed = true;
            registry.updateSlotOrd(key, r.desiredFilesSystemOrd);
            r.filesSystemRegistryPrefixUpdates = registry.rewritePxFileOrdsForFilesSystemFolderRename(oldBody, desiredBody);
            r.filesSystemRegistryUpdated = true;
            r.filesSystemOrdAfter = r.desiredFilesSystemOrd;
            r.filesSystemCleanupStatus = "moved";
            r.oldFilesSystemExistsAfter = OwnedFilesTreeCleanup.directoryExists(oldBody, guard);
            log.info("VALSARIX sync_px: files_system folder moved prefix_updates=" + r.filesSystemRegistryPrefixUpdates
                    + " old_exists_after=" + r.oldFilesSystemExistsAfter);
        } catch (Exception ex) {
            log.log(Level.WARNING, "VALSARIX sync_px: files_system folder move failed", ex);
            r.filesSystemCleanupStatus = "move_failed";
            r.oldFilesSystemExistsAfter = OwnedFilesTreeCleanup.directoryExists(oldBody, guard);
        }
        return r;
    }

    /**
     * Flattens the job outcome, the folder reconciliation and the empty-directory cleanup into one
     * JSON object. old_file_deleted is true only for a path change whose old body is gone.
     * Optional fields (before/after ORDs, nominal_status, file_path, px_sha256,
     * external_assets_deferred) are added only when they are present and not blank.
     */
    private static String buildResult(String status, String ownershipKey, int systemId, int schematicId,
                                      String fileOrd, String registryOrdBefore, String registryCanonBefore,
                                      String registryOrdAfter,
                                      boolean registryUpdated, String filename, BIFile file, boolean pathChanged,
                                      boolean moveAttempted, boolean movePerformed, boolean writePerformed,
                                      boolean deleteAttempted, boolean oldExistsBefore, boolean oldExistsAfter,
                                      boolean staleEmptyDirsDeferred,
                                      boolean existsBeforeByBody, boolean existsAfterByBody,
                                      String nominalStatusIfStale, EdgeJob job,
                                      FilesSystemReconcileResult fs,
                                      OwnedFilesTreeCleanup.OldEmptyDirsCleanupResult emptyDirs,
                                      boolean oldFilesSystemDeleted,
                                      String filesSystemOrdFromRegistry) {
        // A directory is reported as deleted only if it existed before cleanup and not after; one
        // that never existed is not counted as deleted.
        boolean gfxDel = emptyDirs.graphicsDirExistsBefore && !emptyDirs.graphicsDirExistsAfter;
        boolean sysDel = emptyDirs.systemDirExistsBefore && !emptyDirs.systemDirExistsAfter;
        SimpleJson.Builder b = SimpleJson.object()
                .put("status", status)
                .put("ownership_key", ownershipKey)
                .put("system_id", systemId)
                .put("schematic_id", schematicId)
                .put("file_ord", fileOrd)
                .put("filename", filename)
                .put("path_changed", pathChanged)
                .put("move_attempted", moveAttempted)
                .put("move_performed", movePerformed)
                .put("write_performed", writePerformed)
                .put("delete_attempted", deleteAttempted)
                .put("registry_updated", registryUpdated)
                .put("old_exists_before", oldExistsBefore)
                .put("old_exists_after", oldExistsAfter)
                .put("exists_before_by_body", existsBeforeByBody)
                .put("exists_after_by_body", existsAfterByBody)
                .put("old_file_deleted", pathChanged && !oldExistsAfter)
                .put("stale_empty_dirs_deferred", staleEmptyDirsDeferred)
                .put("old_graphics_dir_body", emptyDirs.oldGraphicsDirBody)
                .put("old_system_dir_body", emptyDirs.oldSystemDirBody)
                .put("graphics_dir_exists_before", emptyDirs.graphicsDirExistsBefore)
                .put("graphics_dir_delete_attempted", emptyDirs.graphicsDirDeleteAttempted)
                .put("graphics_dir_exists_after", emptyDirs.graphicsDirExistsAfter)
                .put("system_dir_exists_before", emptyDirs.systemDirExistsBefore)
                .put("system_dir_delete_attempted", emptyDirs.systemDirDeleteAttempted)
                .put("system_dir_exists_after", emptyDirs.systemDirExistsAfter)
                .put("directory_delete_api_graphics", emptyDirs.directoryDeleteApiGraphics)
                .put("directory_delete_api_system", emptyDirs.directoryDeleteApiSystem)
                .put("old_graphics_dir_deleted", gfxDel)
                .put("old_system_dir_deleted", sysDel)
                .put("old_dirs_still_present", emptyDirs.oldDirsStillPresent)
                .put("files_system_ownership_key", fs.filesSystemOwnershipKey)
                .put("old_files_system_ord", fs.oldFilesSystemOrd)
                .put("desired_files_system_ord", fs.desiredFilesSystemOrd)
                .put("files_system_move_attempted", fs.moveAttempted)
                .put("files_system_move_performed", fs.movePerformed)
                .put("files_system_registry_prefix_updates", fs.filesSystemRegistryPrefixUpdates)
                .put("old_files_system_exists_after", fs.oldFilesSystemExistsAfter)
                .put("files_system_cleanup_status", fs.filesSystemCleanupStatus)
                .put("files_system_ord", filesSystemOrdFromRegistry != null ? filesSystemOrdFromRegistry : "")
                .put("files_system_moved", fs.movePerformed)
                .put("files_system_registry_updated", fs.filesSystemRegistryUpdated)
                .put("old_files_system_deleted", oldFilesSystemDeleted)
                .put("reconciled_old_system_folder_body", fs.reconciledOldSystemFolderBody);
        if (registryOrdBefore != null && !registryOrdBefore.isEmpty()) {
            b.put("registry_ord_before", registryOrdBefore);
        }
        if (registryCanonBefore != null && !registryCanonBefore.isEmpty()) {
            b.put("registry_canon_before", registryCanonBefore);
        }
        if (registryOrdAfter != null && !registryOrdAfter.isEmpty()) {
            b.put("registry_ord_after", registryOrdAfter);
        }
        if (nominalStatusIfStale != null && !nominalStatusIfStale.isEmpty()) {
            b.put("nominal_status", nominalStatusIfStale);
        }
        // file_path is best effort: any exception from toPathString just leaves the field out.
        if (file instanceof BAbstractFile) {
            try {
                String fp = ((BAbstractFile) file).toPathString();
                if (fp != null && !fp.isEmpty()) {
                    b.put("file_path", fp);
                }
            } catch (Exception e) { /* ignore */ }
        }
        // The hash and the deferred-assets flag are copied from the payload, the hash trimmed;
        // neither is computed or checked here.
        String sha = job.payloadString("px_sha256");
        if (sha != null && !sha.trim().isEmpty()) {
            b.put("px_sha256", sha.trim());
        }
        Boolean extDef = SimpleJson.getBoolean(job.getPayloadJson(), "external_assets_deferred");
        if (extDef != null) {
            b.put("external_assets_deferred", extDef.booleanValue());
        }
        return b.build();
    }
}
