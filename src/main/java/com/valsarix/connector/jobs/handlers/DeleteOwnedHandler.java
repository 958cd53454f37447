/*
 * Removes a station component or PX file only when the ownership registry has an entry for the
 * job's ownership_key, then drops that entry. handle looks up the entry and sends px_file entries
 * to deleteOwnedPxFile. Otherwise it checks the stored slot ORD against the sandbox or
 * driver-space rules, resolves the parent and the child, removes the child's slot from the parent
 * and unregisters the key. A missing registry entry, parent, child or slot is reported as success
 * with status already_absent, so a repeated delete still succeeds. Only a real removal or
 * file-delete failure leaves the registry entry in place.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.bacnet.DriverSpace;
import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;
import com.valsarix.connector.ownership.OwnedEntry;
import com.valsarix.connector.ownership.OwnershipRegistry;
import com.valsarix.connector.sandbox.SandboxGuard;
import com.valsarix.connector.util.OrdUtil;
import com.valsarix.connector.util.PxFileOrd;
import com.valsarix.connector.util.SimpleJson;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

/**
 * Deletes only ORDs registered in {@link OwnershipRegistry}.
 */
public final class DeleteOwnedHandler implements JobHandler {

    /**
     * Shares the jobs logger category with the other handlers in this package.
     */
    private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

    private final SandboxGuard guard;
    private final OwnershipRegistry registry;

    public DeleteOwnedHandler(SandboxGuard guard, OwnershipRegistry registry) {
        this.guard = guard;
        this.registry = registry;
    }

    @Override
    public JobResult handle(EdgeJob job) throws Exception {
        String ownershipKey = job.payloadString("ownership_key");

        // A null or empty key is rejected before the registry or the station is touched.
        if (ownershipKey == null || ownershipKey.isEmpty()) {
            return JobResult.error("Missing required payload field: ownership_key");
        }

        // A null entry means nothing is recorded for this key, so nothing in the station is looked
        // up and the registry is left unchanged.
        OwnedEntry entry = registry.get(ownershipKey);
        if (entry == null) {
            log.info("DeleteOwnedHandler: already_absent no registry ownership_key=" + ownershipKey);
            return JobResult.success(SimpleJson.object()
                    .put("status", "already_absent")
                    .put("ownership_key", ownershipKey)
                    .put("already_absent", true)
                    .build());
        }

        // The literal comes first, so an entry with a null componentType goes down the
        // slot-removal path instead of failing here.
        if ("px_file".equals(entry.componentType)) {
            return deleteOwnedPxFile(ownershipKey, entry);
        }

        // Computed once and passed to every later assertMutable call, so the parent and child
        // checks follow the same rule set as this first check.
        boolean driverSpace = DriverSpace.isAllowed(entry.slotOrd, registry);
        // An ORD that is inside the sandbox or inside driver space passes; only one that is in
        // neither is handed to the guard's assertion.
        if (!guard.isWithinSandbox(entry.slotOrd) && !driverSpace) {
            guard.assertWithinSandbox(entry.slotOrd);
        }

        String rawOrd = entry.slotOrd;
        // normPath is used only in the log line below; parentOrd and derivedSlot drive the
        // removal.
        String normPath = OrdUtil.normalizeSlotPath(rawOrd);
        String parentOrd = OrdUtil.parentOrdFromComponentOrd(rawOrd);
        String derivedSlot = OrdUtil.slotNameFromComponentOrd(rawOrd);
        log.info("DeleteOwnedHandler: ORD parse raw_component_ord=" + rawOrd
                + " normalized_path=" + normPath
                + " derived_parent_ord=" + parentOrd
                + " derived_slot_name=" + derivedSlot);

        // If the stored ORD has no parent segment, one of the derived parts comes back empty and
        // the job errors with the registry entry kept.
        if (parentOrd.isEmpty() || derivedSlot.isEmpty()) {
            return JobResult.error("Cannot derive parent/slot from slot_ord (expected .../Parent/Child): " + rawOrd);
        }

        BComponent parent;
        try {
            // Parent ORD is derived from the stored slot_ord.
            BObject parentObj = BOrd.make(parentOrd).get(null);
            // A null result or a non-component is an error, not already_absent, so the registry
            // entry stays.
            if (!(parentObj instanceof BComponent)) {
                return JobResult.error("Resolved parent is not a BComponent: " + parentOrd);
            }
            parent = (BComponent) parentObj;
        } catch (Exception e) {
            // Failing to resolve the parent is treated as the object already being gone: the entry
            // is unregistered and the job succeeds.
            log.log(Level.WARNING, "DeleteOwnedHandler: parent not found at " + parentOrd, e);
            registry.unregister(ownershipKey);
            return JobResult.success(SimpleJson.object()
                    .put("status", "already_absent")
                    .put("ownership_key", ownershipKey)
                    .put("slot_ord", entry.slotOrd)
                    .put("component_type", entry.componentType == null ? "" : entry.componentType)
                    .build());
        }

        String parentResolvedPath = parent.getSlotPath().toString();
        // Both the derived ORD string and the parent's resolved slot path are checked, so the rule
        // also applies to where the ORD actually resolved.
        assertMutable(parentOrd, driverSpace);
        assertMutable(parentResolvedPath, driverSpace);

        BComponent child;
        try {
            // The child is resolved from the full stored ORD on its own, not looked up by
            // derivedSlot under the parent.
            BObject obj = BOrd.make(entry.slotOrd).get(null);
            if (!(obj instanceof BComponent)) {
                return JobResult.error("Resolved object is not a BComponent: " + entry.slotOrd);
            }
            child = (BComponent) obj;
        } catch (Exception e) {
            log.log(Level.WARNING,
                    "DeleteOwnedHandler: child not found at slot_ord=" + entry.slotOrd, e);
            registry.unregister(ownershipKey);
            return JobResult.success(SimpleJson.object()
                    .put("status", "already_absent")
                    .put("ownership_key", ownershipKey)
                    .put("slot_ord", entry.slotOrd)
                    .put("component_type", entry.componentType == null ? "" : entry.componentType)
                    .build());
        }

        String childResolvedPath = child.getSlotPath().toString();
        // The child's resolved location must pass the same rule before anything is removed.
        assertMutable(childResolvedPath, driverSpace);

        // Safety: ensure resolved parent != child.
        boolean parentSameAsChild = (parent == child);
        log.info("DeleteOwnedHandler: pre-delete ownership_key=" + ownershipKey
                + " registry_slot_ord=" + entry.slotOrd
                + " resolved_parent_path=" + parentResolvedPath
                + " resolved_child_path=" + childResolvedPath
                + " parent_same_as_child=" + parentSameAsChild
                + " component_type=" + entry.componentType);
        // Reference equality; when it holds, the job errors and the registry entry is kept rather
        // than removing the parent from itself.
        if (parentSameAsChild) {
            return JobResult.error("Invalid delete: derived parent equals child (registry ORD may be malformed): "
                    + entry.slotOrd);
        }

        try {
            // Removal uses the slot name derived from the stored ORD, not child.getName().
            removeFromParent(parent, child, derivedSlot, ownershipKey);
        } catch (AlreadyAbsentException aae) {
            registry.unregister(ownershipKey);
            log.info("DeleteOwnedHandler: slot missing under parent; already_absent ownership_key=" + ownershipKey);
            return JobResult.success(SimpleJson.object()
                    .put("status", "already_absent")
                    .put("ownership_key", ownershipKey)
                    .put("slot_ord", entry.slotOrd)
                    .put("component_type", entry.componentType == null ? "" : entry.componentType)
                    .build());
        }

        // Reached only when removeFromParent returned normally; any other exception it throws
        // leaves handle and keeps the registry entry.
        registry.unregister(ownershipKey);
        log.info("DeleteOwnedHandler: deleted ownership_key=" + ownershipKey + " slot_ord=" + entry.slotOrd);

        return JobResult.success(SimpleJson.object()
                .put("status", "deleted")
                .put("ownership_key", ownershipKey)
                .put("slot_ord", entry.slotOrd)
                .put("component_type", entry.componentType == null ? "" : entry.componentType)
                .build());
    }

    /**
     * Applies the driver-space rule when the original ORD was accepted as driver space, and the
     * sandbox rule otherwise.
     */
    private void assertMutable(String slotOrd, boolean driverSpace) {
        if (driverSpace) {
            DriverSpace.assertAllowed(slotOrd, registry);
        } else {
            guard.assertWithinSandbox(slotOrd);
        }
    }

    /**
     * Tries removal by slot name first, then by component reference. A no-such-slot failure on
     * either attempt becomes AlreadyAbsentException. Any other failure from the second attempt is
     * logged and rethrown.
     */
    private void removeFromParent(BComponent parent, BComponent child, String slotName, String ownershipKey)
            throws Exception {
        try {
            parent.remove(slotName);
        } catch (Exception e) {
            if (isNoSuchSlot(e)) {
                throw new AlreadyAbsentException();
            }
            // Any failure other than a missing slot from the name-based removal falls through to
            // the reference-based attempt.
            log.info("DeleteOwnedHandler: parent.remove(String) failed for '" + slotName + "' — "
                    + e.getClass().getName() + ": " + e.getMessage() + "; trying parent.remove(child)");
            try {
                parent.remove(child);
            } catch (Exception e2) {
                if (isNoSuchSlot(e2)) {
                    throw new AlreadyAbsentException();
                }
                log.log(Level.SEVERE,
                        "DeleteOwnedHandler: parent.remove(BComponent) failed ownership_key=" + ownershipKey, e2);
                throw e2;
            }
        }
    }

    /**
     * Walks the whole cause chain, matching on the class name or the message text. For example, a
     * wrapper exception whose cause has the message "No such slot: Foo" returns true through the
     * lowercase check.
     */
    private static boolean isNoSuchSlot(Throwable t) {
        Throwable c = t;
        while (c != null) {
            String cn = c.getClass().getName();
            String msg = c.getMessage() != null ? c.getMessage() : "";
            if (cn.contains("NoSuchSlot") || msg.contains("NoSuchSlot")
                    || msg.toLowerCase().contains("no such slot")) {
                return true;
            }
            c = c.getCause();
        }
        return false;
    }

    /**
     * Checked marker with no message that lets removeFromParent signal a missing slot, which
     * handle reports as already_absent.
     */
    private static final class AlreadyAbsentException extends Exception {
    }

    /**
     * Checks the file ORD against the files or sandbox guard, resolves it, deletes the file and
     * unregisters the key. An unresolvable file counts as already_absent. An IOException on delete
     * returns an error and keeps the entry, so the job can be retried.
     */
    private JobResult deleteOwnedPxFile(String ownershipKey, OwnedEntry entry) {
        String rawOrd = entry.slotOrd;
        String canon = PxFileOrd.canonicalFileOrd(rawOrd);
        // Case-insensitive prefix test, so an ORD starting with "FILE:^" also goes to the files
        // guard.
        if (canon.regionMatches(true, 0, PxFileOrd.FILE_CARET_PREFIX, 0, PxFileOrd.FILE_CARET_PREFIX.length())) {
            guard.assertWithinFilesCaretOrd(canon);
        } else {
            // Best-effort guard for non-^ file refs (handler still only deletes owned).
            int fileSep = rawOrd.indexOf("|file:");
            // For a made-up ORD "station:|slot:/A|file:x.px", headOrd is "station:|slot:/A". With
            // no "|file:" marker, the whole ORD is used as the head.
            String headOrd = fileSep >= 0 ? rawOrd.substring(0, fileSep) : rawOrd;
            guard.assertWithinSandbox(headOrd);
            guard.assertWithinSandbox(rawOrd);
        }

        log.info("DeleteOwnedHandler: px_file delete ownership_key=" + ownershipKey + " file_ord=" + canon);

        // The raw stored ORD is tried first; the canonical form is used only when the raw one does
        // not resolve.
        BIFile file = PxFileOrd.resolveBiFile(rawOrd, null);
        if (file == null) {
            file = PxFileOrd.resolveBiFile(canon, null);
        }
        if (file == null) {
            log.warning("DeleteOwnedHandler: px_file not resolvable for ownership_key=" + ownershipKey);
            // A file that does not resolve is treated as already deleted, so the entry is dropped
            // and the job succeeds.
            registry.unregister(ownershipKey);
            return JobResult.success(SimpleJson.object()
                    .put("status", "already_absent")
                    .put("ownership_key", ownershipKey)
                    .put("slot_ord", entry.slotOrd)
                    .put("file_ord", canon)
                    .put("component_type", entry.componentType == null ? "" : entry.componentType)
                    .build());
        }

        // The path string is only logged, and a failure to get it is logged at FINE and ignored.
        if (file instanceof BAbstractFile) {
            try {
                String pathStr = ((BAbstractFile) file).toPathString();
                if (pathStr != null && !pathStr.isEmpty()) {
                    log.info("DeleteOwnedHandler: px_file toPathString=" + pathStr);
                }
            } catch (Exception e) {
                log.log(Level.FINE, "DeleteOwnedHandler: px_file toPathString optional", e);
            }
        }

        try {
            file.delete();
        } catch (IOException ioe) {
            log.log(Level.SEVERE, "DeleteOwnedHandler: px_file.delete failed ownership_key=" + ownershipKey, ioe);
            return JobResult.error("px_file delete failed: " + ioe.getMessage());
        }

        // Unregistering happens only after delete returned without an IOException.
        registry.unregister(ownershipKey);
        log.info("DeleteOwnedHandler: deleted px_file ownership_key=" + ownershipKey);

        return JobResult.success(SimpleJson.object()
                .put("status", "deleted")
                .put("ownership_key", ownershipKey)
                .put("slot_ord", entry.slotOrd)
                .put("file_ord", canon)
                .put("component_type", entry.componentType == null ? "" : entry.componentType)
                .build());
    }
}
