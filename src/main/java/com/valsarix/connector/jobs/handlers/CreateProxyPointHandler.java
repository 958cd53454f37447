/*
 * Turns a create_proxy_point job into a native writable point under a sandbox Points folder, keyed
 * in the ownership registry as point:<point_id>. handle first validates and normalizes the payload
 * and builds the desired slot ORD. It then creates the point, recreates it when the owned
 * component no longer resolves, renames it in the same folder, moves it to another Points folder,
 * or reports that it already exists. Every successful branch ends in finalizeProxyPoint, which
 * applies metadata to the response built by proxyPointBuilder and decides between success and
 * partial success. The Points folder must already exist, because the handler only looks it up.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.facets.PointMetadataApplier;
import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;
import com.valsarix.connector.ownership.OwnedEntry;
import com.valsarix.connector.ownership.OwnershipRegistry;
import com.valsarix.connector.sandbox.SandboxGuard;
import com.valsarix.connector.sandbox.SandboxRootResolver;
import com.valsarix.connector.util.OrdUtil;
import com.valsarix.connector.util.SimpleJson;

import java.util.logging.Logger;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

/**
 * Driver-owned Niagara proxy point lifecycle handler.
 *
 * <p>Creates, renames, moves, or recreates native Niagara writable components (NumericWritable /
 * BooleanWritable / EnumWritable) under the sandbox folder
 * {@code Systems/<system>/Controllers/<controller>/Points}.</p>
 *
 * <p>After create/rename/move/recreate, point metadata (facets, tags, extensions) is applied via
 * {@link PointMetadataApplier}.</p>
 *
 * <p>The optional payload field {@code target_ord} is logged only and is not applied as a binding.</p>
 */
public final class CreateProxyPointHandler implements JobHandler {
    /**
     * Uses the same logger name as the other job handlers, so these lines interleave with their
     * output.
     */
    private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

    /**
     * The resolver supplies the sandbox root and folder lookups, the guard checks paths before
     * they are used, and the registry holds the slot ORD, component type and design id recorded
     * for each point:<id> key.
     */
    private final SandboxRootResolver resolver;
    private final SandboxGuard guard;
    private final OwnershipRegistry registry;

    public CreateProxyPointHandler(SandboxRootResolver resolver, SandboxGuard guard, OwnershipRegistry registry) {
        this.resolver = resolver;
        this.guard = guard;
        this.registry = registry;
    }

    @Override
    public JobResult handle(EdgeJob job) throws Exception {
        // Validation runs in a fixed order and returns at the first failure: design_id, system_id,
        // point_id, point_name, then point_type. Zero or negative ids count as missing. design_id
        // is otherwise used only when a new point is registered.
        int designId = job.payloadInt("design_id");
        if (designId <= 0) {
            return JobResult.error("Missing or invalid payload field: design_id");
        }
        int systemId = job.payloadInt("system_id");
        if (systemId <= 0) {
            return JobResult.error("Missing or invalid payload field: system_id");
        }
        // A null or whitespace-only system_name falls back to System_<system_id>, so the path can
        // still be built; for example, system_id 12 gives System_12. The raw value is kept only
        // for the log line below.
        String systemNameRaw = job.payloadString("system_name");
        String systemName = systemNameRaw;
        if (systemName != null) {
            systemName = systemName.trim();
        }
        if (systemName == null || systemName.isEmpty()) {
            systemName = "System_" + systemId;
            log.warning("VALSARIX create_proxy_point: system_name missing; using fallback " + systemName);
        }
        String controllerNameRaw = job.payloadString("controller_name");
        String controllerName = controllerNameRaw;
        if (controllerName != null) {
            controllerName = controllerName.trim();
        }
        // A blank controller_name reuses the resolved system name, so the path becomes
        // Systems/X/Controllers/X/Points.
        if (controllerName == null || controllerName.isEmpty()) {
            controllerName = systemName;
        }
        int pointId = job.payloadInt("point_id");
        if (pointId <= 0) {
            return JobResult.error("Missing or invalid payload field: point_id");
        }
        // Logged only; not used for ORDs, naming, or pointId ownership identity in this handler.
        int designSystemControllerId = job.payloadInt("design_system_controller_id");
        int controllerIdPayload = job.payloadInt("controller_id");
        if (designSystemControllerId > 0 || controllerIdPayload > 0) {
            log.fine("VALSARIX create_proxy_point: design_system_controller_id=" + designSystemControllerId
                    + " controller_id=" + controllerIdPayload + " (path uses system_name/controller_name only; "
                    + "point ownership remains point:" + pointId + ")");
        }
        // The key depends only on point_id, so a payload that renames the point or changes its
        // system or controller still finds the same registry entry.
        String ownershipKey = "point:" + pointId;
        String pointName = job.payloadString("point_name");
        if (pointName == null || pointName.trim().isEmpty()) {
            return JobResult.error("Missing required payload field: point_name");
        }
        pointName = pointName.trim();

        String pointTypeRaw = job.payloadString("point_type");
        // Matching ignores case and surrounding whitespace, so " ai " becomes AI. An empty type is
        // reported as not enabled rather than as a plain error.
        String pointType = pointTypeRaw == null ? "" : pointTypeRaw.trim().toUpperCase();
        if (pointType.isEmpty()) {
            return JobResult.failedPointTypeNotEnabled("");
        }

        // A fresh writable instance is built on every call. It is added to the station only on the
        // create or recreate path and is discarded when an owned point already exists.
        ResolvedWritable kind = newWritableForPointType(pointType);
        if (kind == null) {
            log.info("VALSARIX create_proxy_point: job=" + job.getJobId() + " point_type=" + pointType
                    + " (not a supported canonical type)");
            return JobResult.failedPointTypeNotEnabled(pointType);
        }

        String targetOrd = job.payloadString("target_ord");
        // System, controller and point names pass through SyncDeviceHandler.toSlotName before they
        // are used in any path or ORD. The unconverted names appear only in logs.
        String safeSystem = SyncDeviceHandler.toSlotName(systemName);
        String safeController = SyncDeviceHandler.toSlotName(controllerName);
        String safePoint = SyncDeviceHandler.toSlotName(pointName);
        log.info("VALSARIX create_proxy_point: raw system_name='"
                + (systemNameRaw == null ? "" : systemNameRaw) + "' raw controller_name='"
                + (controllerNameRaw == null ? "" : controllerNameRaw)
                + "' -> system_name_used='" + systemName + "' controller_name_used='" + controllerName
                + "' | system_slot=" + safeSystem + " controller_slot=" + safeController);
        // pointsFolderRel is relative to the sandbox root and is used for resolver lookups.
        // pointsOrd and pointOrd prepend station:|slot: and the root to form the absolute ORDs
        // that are logged, stored in the registry and compared.
        String pointsFolderRel = "Systems/" + safeSystem + "/Controllers/" + safeController + "/Points";
        String pointsOrd = "station:|slot:" + resolver.getSandboxRoot() + "/" + pointsFolderRel;
        log.info("VALSARIX create_proxy_point: received job=" + job.getJobId() + " point_type=" + pointType
                + " mapped_component_type=" + kind.componentType + " point_name=" + safePoint
                + " target Points ORD=" + pointsOrd);

        String pointPath = resolver.getSandboxRoot() + "/Systems/" + safeSystem + "/Controllers/" + safeController
                + "/Points/" + safePoint;
        String pointOrd = "station:|slot:" + pointPath;
        // The desired point path is checked against the sandbox before any folder lookup or
        // change.
        guard.assertWithinSandbox(pointPath);

        // A missing Points folder ends the job with an error, because this handler only looks the
        // hierarchy up.
        BComponent pointsFolder = resolver.tryResolveChild(pointsFolderRel);
        if (pointsFolder == null) {
            return JobResult.error("Points folder not found at "
                    + resolver.getSandboxRoot() + "/" + pointsFolderRel
                    + ". Run niagara.deploy_sync_device first.");
        }

        // With no registry entry, execution skips this block and goes straight to creation.
        OwnedEntry existingEntry = registry.get(ownershipKey);
        if (existingEntry != null) {
            log.info("VALSARIX create_proxy_point: ownership hit for " + ownershipKey
                    + " slot_ord=" + existingEntry.slotOrd);
            // The stored ORD is checked separately, because it can differ from the path just
            // computed.
            guard.assertWithinSandbox(existingEntry.slotOrd);
            // resolveComponent returns null both for a missing slot and for an ORD that fails to
            // resolve. Either case falls through to the recreate path after this block.
            BComponent ownedComponent = resolveComponent(existingEntry.slotOrd);
            if (ownedComponent != null) {
                // The type check is skipped when the entry has no recorded component type.
                // Otherwise a mismatch fails the job instead of replacing the component; for
                // example, an entry of numeric_writable with a BV payload.
                if (existingEntry.componentType != null && !existingEntry.componentType.isEmpty()
                        && !existingEntry.componentType.equals(kind.componentType)) {
                    return JobResult.error("Owned point exists with different component type. "
                            + "ownership_key=" + ownershipKey
                            + " existing=" + existingEntry.componentType
                            + " expected=" + kind.componentType);
                }
                // The ORDs are compared as raw strings, so any difference sends the point through
                // the rename and move logic below. This includes a changed system, controller or
                // point name.
                if (!existingEntry.slotOrd.equals(pointOrd)) {
                    String rawCurrent = existingEntry.slotOrd;
                    String normCurrent = OrdUtil.normalizeSlotPath(rawCurrent);
                    String currentParentOrd = OrdUtil.parentOrdFromComponentOrd(rawCurrent);
                    String desiredParentOrd = OrdUtil.parentOrdFromComponentOrd(pointOrd);
                    String oldSlotName = OrdUtil.slotNameFromComponentOrd(rawCurrent);
                    log.info("VALSARIX create_proxy_point: ORD parse raw_component_ord=" + rawCurrent
                            + " normalized_path=" + normCurrent
                            + " derived_parent_ord=" + currentParentOrd
                            + " derived_slot_name=" + oldSlotName);
                    log.info("VALSARIX create_proxy_point: rename requested for " + ownershipKey
                            + " old_slot=" + oldSlotName
                            + " new_slot=" + safePoint
                            + " current_ord=" + rawCurrent
                            + " desired_ord=" + pointOrd);
                    // Both the parent ORD and the old slot name must be derivable from the stored
                    // ORD before anything is changed.
                    if (currentParentOrd.isEmpty() || oldSlotName.isEmpty()) {
                        return JobResult.error("Cannot derive parent/slot from owned point ORD: " + rawCurrent);
                    }
                    BComponent currentParent = resolveComponent(currentParentOrd);
                    if (currentParent == null) {
                        return JobResult.error("Cannot resolve point parent from ORD: " + currentParentOrd);
                    }
                    boolean parentSameAsChild = currentParent == ownedComponent;
                    log.info("VALSARIX create_proxy_point: parent check ownership_key=" + ownershipKey
                            + " current_parent_ord=" + currentParentOrd
                            + " desired_parent_ord=" + desiredParentOrd
                            + " resolved_parent_path=" + currentParent.getSlotPath().toString()
                            + " resolved_child_path=" + ownedComponent.getSlotPath().toString()
                            + " parent_same_as_child=" + parentSameAsChild);
                    // If the derived parent resolves to the point itself, a remove and add on that
                    // parent would act on the point rather than its folder, so the job stops.
                    if (parentSameAsChild) {
                        return JobResult.error("Invalid topology: derived parent equals point component: " + rawCurrent);
                    }
                    // Parents are compared after both paths are normalized, so formatting
                    // differences alone do not cause a move. For example, stored
                    // .../AHU_1/Points/SAT and desired .../AHU_2/Points/SAT take the move branch,
                    // while .../Points/SAT to .../Points/SAT2 stays a rename.
                    boolean sameParent = OrdUtil.normalizeSlotPath(currentParentOrd)
                            .equals(OrdUtil.normalizeSlotPath(desiredParentOrd));
                    log.info("VALSARIX create_proxy_point: same_parent_folder=" + sameParent);
                    if (!sameParent) {
                        log.info("VALSARIX create_proxy_point: cross-parent move for " + ownershipKey
                                + " current_parent_ord=" + currentParentOrd
                                + " desired_parent_ord=" + desiredParentOrd);
                        // The destination slot must be empty or already hold this same component;
                        // any other component under that name blocks the move.
                        BComponent desiredExisting = resolver.tryResolveChild(pointsFolderRel + "/" + safePoint);
                        if (desiredExisting != null && desiredExisting != ownedComponent) {
                            log.warning("VALSARIX create_proxy_point: move blocked; target slot already exists: "
                                    + pointsFolderRel + "/" + safePoint);
                            return JobResult.error("Cannot move/rename owned component; target slot already exists");
                        }
                        // An IllegalStateException message is passed through as the job error
                        // unchanged. Any other exception gets a "Move failed" prefix, and in both
                        // cases the registry is left at the old ORD.
                        try {
                            OwnedComponentMove.moveOwnedComponent(
                                    ownedComponent, currentParent, oldSlotName, pointsFolder, safePoint, guard, resolver);
                        } catch (IllegalStateException ex) {
                            log.warning("VALSARIX create_proxy_point: move failed: " + ex.getMessage());
                            return JobResult.error(ex.getMessage());
                        } catch (Exception ex) {
                            log.warning("VALSARIX create_proxy_point: move failed: " + ex.getMessage());
                            return JobResult.error("Move failed: " + ex.getMessage());
                        }
                        // The old ORD is captured before updateSlotOrd so the response can still
                        // report it. The registry changes only after the move has succeeded.
                        String oldSlotOrdBefore = existingEntry.slotOrd;
                        registry.updateSlotOrd(ownershipKey, pointOrd);
                        // moved_and_renamed is reported when the slot name also changed, for
                        // example SAT under AHU_1 becoming SAT2 under AHU_2.
                        boolean renamedToo = !oldSlotName.equals(safePoint);
                        String moveStatus = renamedToo ? "moved_and_renamed" : "moved";
                        log.info("VALSARIX create_proxy_point: " + moveStatus + " for " + ownershipKey
                                + " old_slot_ord=" + oldSlotOrdBefore + " slot_ord=" + pointOrd);
                        SimpleJson.Builder moved = proxyPointBuilder(
                                moveStatus, pointOrd, pointId, kind.componentType, pointType,
                                oldSlotOrdBefore, "", true, true);
                        return finalizeProxyPoint(job, ownedComponent, safePoint, moved);
                    }
                    BComponent desiredExisting = resolver.tryResolveChild(pointsFolderRel + "/" + safePoint);
                    if (desiredExisting != null && desiredExisting != ownedComponent) {
                        log.warning("VALSARIX create_proxy_point: rename blocked; desired slot already exists: "
                                + pointsFolderRel + "/" + safePoint);
                        return JobResult.error("Cannot rename owned point; desired slot already exists: " + pointOrd);
                    }
                    // The component is detached from its old slot before it is added under the new
                    // name in the same parent. Both steps share one try, so a failure in either
                    // returns an error and leaves the registry at the old ORD.
                    try {
                        currentParent.remove(oldSlotName);
                        currentParent.add(safePoint, ownedComponent);
                    } catch (Exception e) {
                        log.warning("VALSARIX create_proxy_point: rename failed for " + ownershipKey
                                + " " + oldSlotName + " -> " + safePoint + " : " + e.getMessage());
                        return JobResult.error("Rename failed: " + e.getMessage());
                    }
                    registry.updateSlotOrd(ownershipKey, pointOrd);
                    log.info("VALSARIX create_proxy_point: rename success for " + ownershipKey + " new_slot_ord=" + pointOrd);
                    SimpleJson.Builder renamed = proxyPointBuilder(
                            "renamed", pointOrd, pointId, kind.componentType, pointType, existingEntry.slotOrd,
                            "", true, true);
                    return finalizeProxyPoint(job, ownedComponent, safePoint, renamed);
                }
                // The stored and desired ORDs match exactly, so nothing is moved. Metadata is
                // still reapplied, and the stored ORD is reported.
                log.info("VALSARIX create_proxy_point: already_exists point_type=" + pointType
                        + " component_type=" + kind.componentType + " slot_ord=" + existingEntry.slotOrd);
                SimpleJson.Builder existing = proxyPointBuilder(
                        "already_exists", existingEntry.slotOrd, pointId, kind.componentType, pointType,
                        "", "", false, false);
                return finalizeProxyPoint(job, ownedComponent, safePoint, existing);
            }
            // Reached when the registry has an entry but its component no longer resolves. The
            // entry is not removed first; the point is built again at the desired ORD.
            log.info("VALSARIX create_proxy_point: owned component missing; recreating " + ownershipKey
                    + " desired_slot_ord=" + pointOrd);
        }

        if (targetOrd != null && !targetOrd.trim().isEmpty()) {
            // target_ord is logged only; no binding is applied.
            log.info("VALSARIX create_proxy_point: target_ord ignored for binding (not applied): "
                    + targetOrd.trim());
        }

        // register runs only after add returns. If add throws, the exception leaves handle and
        // nothing new is recorded in the registry.
        pointsFolder.add(safePoint, kind.component);
        registry.register(ownershipKey, pointOrd, kind.componentType, designId);
        log.info("VALSARIX create_proxy_point: created point_type=" + pointType
                + " component_type=" + kind.componentType + " slot_ord=" + pointOrd);
        // The status is recreated rather than created when an ownership entry existed but its
        // component was gone.
        SimpleJson.Builder created = proxyPointBuilder(
                existingEntry != null ? "recreated" : "created",
                pointOrd, pointId, kind.componentType, pointType, "", "", false, false);
        return finalizeProxyPoint(job, kind.component, safePoint, created);
    }

    /** Applies point metadata via PointMetadataApplier and merges its result into the response data. */
    private JobResult finalizeProxyPoint(EdgeJob job, BComponent point, String safeSlot, SimpleJson.Builder b) {
        // Metadata is applied after the structural change on every successful branch. Metadata
        // errors downgrade the result to partial success but never undo the create, rename or
        // move.
        PointMetadataApplier.Combined meta = PointMetadataApplier.apply(job, point, safeSlot);
        meta.mergeInto(b);
        String out = b.build();
        if (meta.hasErrors()) {
            return JobResult.partialSuccess(out,
                    "Point operation succeeded but facet/tag/ext application had errors");
        }
        return JobResult.success(out);
    }

    private BComponent resolveComponent(String slotOrd) {
        try {
            // The ORD is resolved with a null base. Exceptions and non-component results both
            // become null, so callers cannot tell a bad ORD from a missing slot.
            BObject resolved = BOrd.make(slotOrd).get(null);
            return resolved instanceof BComponent ? (BComponent) resolved : null;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Each three-code group (AI/AO/AV, BI/BO/BV, MI/MO/MV) maps to one writable class plus the
     * type string stored in the registry. Any other code returns null, which handle reports as not
     * enabled.
     */
    private static ResolvedWritable newWritableForPointType(String pointType) {
        switch (pointType) {
            case "AI":
            case "AO":
            case "AV":
                return new ResolvedWritable(new BNumericWritable(), "numeric_writable");
            case "BI":
            case "BO":
            case "BV":
                return new ResolvedWritable(new BBooleanWritable(), "boolean_writable");
            case "MI":
            case "MO":
            case "MV":
                return new ResolvedWritable(new BEnumWritable(), "enum_writable");
            default:
                return null;
        }
    }

    /**
     * Pairs a new, unparented component with the type string that is registered on creation and
     * compared on later runs.
     */
    private static final class ResolvedWritable {
        final BComponent component;
        final String componentType;

        ResolvedWritable(BComponent component, String componentType) {
            this.component = component;
            this.componentType = componentType;
        }
    }

    /**
     * @param bindingsMayNeedReview true when the slot path of an existing point changed.
     */
    private static SimpleJson.Builder proxyPointBuilder(
            String status, String slotOrd, int pointId, String componentType, String pointType,
            String oldSlotOrd, String desiredSlotOrd, boolean pathChanged, boolean bindingsMayNeedReview) {
        // auto_binding_deferred is always true. old_slot_ord and desired_slot_ord are added only
        // when non-empty; handle always passes desired_slot_ord empty and sets old_slot_ord only
        // for renames and moves.
        SimpleJson.Builder b = SimpleJson.object()
                .put("status", status)
                .put("slot_ord", slotOrd)
                .put("point_id", pointId)
                .put("component_type", componentType)
                .put("point_type", pointType)
                .put("auto_binding_deferred", true)
                .put("path_changed", pathChanged)
                .put("bindings_may_need_review", bindingsMayNeedReview);
        if (oldSlotOrd != null && !oldSlotOrd.isEmpty()) {
            b.put("old_slot_ord", oldSlotOrd);
        }
        if (desiredSlotOrd != null && !desiredSlotOrd.isEmpty()) {
            b.put("desired_slot_ord", desiredSlotOrd);
        }
        return b;
    }
}
