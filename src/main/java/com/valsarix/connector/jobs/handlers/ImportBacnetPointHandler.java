/*
 * Imports one VALSARIX point row as a BACnet proxy under an existing device, either creating it or
 * reusing a proxy already bound to the same object identifier. handle validates the payload and
 * resolves the network and device. It drops stale proxies of another object type still owned by
 * this point's key, then finds or adds the proxy and renames it toward the requested slot. Next it
 * enables the proxy and device, sets and verifies the tuning policy, and starts a COV subscription
 * or a one-off read. It removes the proxy if the object is unknown; otherwise it records
 * ownership, applies metadata and returns a JSON snapshot.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.bacnet.BacnetPointKinds;
import com.valsarix.connector.bacnet.BacnetProxyHealth;
import com.valsarix.connector.bacnet.ValsarixTuningPolicies;
import com.valsarix.connector.bacnet.CovSubscribePacer;
import com.valsarix.connector.bacnet.DriverSpace;
import com.valsarix.connector.bacnet.SupervisorNetworkStore;
import com.valsarix.connector.facets.PointMetadataApplier;
import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;
import com.valsarix.connector.ownership.OwnedEntry;
import com.valsarix.connector.ownership.OwnershipRegistry;
import com.valsarix.connector.util.OrdUtil;
import com.valsarix.connector.util.SimpleJson;
import com.tridium.bacnetAws.BBacnetAwsNetwork;

import java.util.logging.Logger;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.point.BBacnetPointDeviceExt;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.bacnet.point.BBacnetTuningPolicy;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BTuningPolicy;
import javax.baja.sys.Property;

/**
 * Create or update a BACnet proxy point for one VALSARIX point row.
 */
public final class ImportBacnetPointHandler implements JobHandler {

    private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

    /**
     * Shared ownership registry, used here for driver-space path checks, for deciding which
     * type-mismatched siblings may be removed, and for recording the final slot ord under the key
     * "point:<id>".
     */
    private final OwnershipRegistry registry;

    public ImportBacnetPointHandler(OwnershipRegistry registry) {
        this.registry = registry;
    }

    @Override
    public JobResult handle(EdgeJob job) throws Exception {
        // Every required payload integer must be positive, except the object instance, which may
        // be 0; a missing field is treated the same as an invalid value and ends the job with an
        // error before anything in the station is touched.
        int pointId = job.payloadInt("point_id");
        if (pointId <= 0) return JobResult.error("Missing or invalid payload field: point_id");

        int deviceInstance = job.payloadInt("device_instance");
        if (deviceInstance <= 0) return JobResult.error("Missing or invalid payload field: device_instance");

        Integer objectValue = SimpleJson.getInt(job.getPayloadJson(), "object_instance");
        int objectInstance = objectValue != null ? objectValue : -1;
        // object_instance takes priority, and point_number is only a fallback; for example,
        // object_instance 0 with point_number 12 yields instance 12, and object_instance 0 alone
        // yields instance 0.
        if (objectInstance <= 0 && SimpleJson.getInt(job.getPayloadJson(), "point_number") != null) objectInstance = job.payloadInt("point_number");
        if (objectInstance < 0) return JobResult.error("Missing or invalid object_instance / point_number");

        String canonical = job.payloadString("point_type");
        BacnetPointKinds kind = BacnetPointKinds.fromCanonical(canonical);
        // An unknown or disabled point_type gets its own failure result instead of a generic
        // error, and the offending value is passed along.
        if (kind == null) return JobResult.failedPointTypeNotEnabled(canonical);

        String slot = job.payloadString("network_slot_name");
        BBacnetAwsNetwork network = SupervisorNetworkStore.resolveExisting(slot);
        if (network == null) {
            return JobResult.error("BacnetAwsNetwork not found. Run niagara.deploy_ensure_bacnet_network first.");
        }

        BBacnetDevice device = SupervisorNetworkStore.lookupDevice(network, deviceInstance);
        if (device == null) {
            return JobResult.error("BACnet device instance " + deviceInstance
                    + " not on network. Run niagara.deploy_import_bacnet_device first.");
        }

        BBacnetPointDeviceExt points = device.getPoints();
        if (points == null) return JobResult.error("Device has no Points extension");

        // design_id is not validated; it is only stored with a new ownership registration and is
        // never used to look anything up.
        int designId = job.payloadInt("design_id");
        String ownershipKey = "point:" + pointId;
        BBacnetObjectIdentifier objectId =
                BBacnetObjectIdentifier.make(kind.objectType, objectInstance);
        String pointName = job.payloadString("point_name");
        // A blank or whitespace-only point_name falls back to the kind's object class followed by
        // the instance number, and both forms go through SyncDeviceHandler.toSlotName.
        String safeSlot = SyncDeviceHandler.toSlotName(
                pointName != null && !pointName.trim().isEmpty() ? pointName : kind.objectClass + objectInstance);

        String status;
        BControlPoint point;
        BBacnetProxyExt proxy;

        // This runs before the lookup and any add, so a proxy of another object type that this key
        // registered earlier is gone and cannot hold the slot name the new proxy may need.
        removeStaleTypeMismatches(points, objectInstance, kind.objectType, ownershipKey, registry);

        // 85 is the BACnet presentValue property; -1 means no array index.
        BControlPoint found = points.findPoint(
                objectId,
                85,
                -1);
        if (found == null) {
            // If no proxy matches presentValue exactly, any proxy for the same object identifier
            // is reused, and the first match wins when there are several.
            BControlPoint[] matches = points.findPoints(objectId);
            if (matches != null && matches.length > 0) found = matches[0];
        }

        if (found != null) {
            point = found;
            // Reuse fails with an error when the slot found has a non-BACnet proxy extension; by
            // this point only the stale-mismatch cleanup has changed the tree.
            if (!(point.getProxyExt() instanceof BBacnetProxyExt)) {
                return JobResult.error("Existing point is not a BACnet proxy: " + point.getName());
            }
            proxy = (BBacnetProxyExt) point.getProxyExt();
            status = "already_exists";
            // safeSlot is overwritten with the name the point actually has afterwards, so metadata
            // application later targets the real slot even when the rename was skipped or failed.
            safeSlot = renameIfNeeded(points, point, safeSlot);
        } else {
            if (points.get(safeSlot) != null) {
                // A name collision with an unrelated slot appends the instance, for example
                // "Zone_Temp" taken with instance 12 becomes "Zone_Temp_12"; that suffixed name is
                // not checked again.
                safeSlot = safeSlot + "_" + objectInstance;
            }
            point = kind.point;
            proxy = kind.proxyExt;
            proxy.setObjectId(objectId);
            point.setProxyExt(proxy);
            String parentOrd = SupervisorNetworkStore.componentOrd(points);
            // The driver-space check runs on the full intended path before points.add, so the path
            // is vetted before the point becomes part of the tree.
            DriverSpace.assertAllowed(parentOrd + "/" + safeSlot, registry);
            points.add(safeSlot, point);
            status = "created";
        }

        try {
            // A failure to ensure the approved tuning policies is only logged; the import
            // continues, and the policy read-back further down is the check that decides.
            ValsarixTuningPolicies.ensureApprovedPolicies(network.getTuningPolicies());
        } catch (Throwable t) {
            log.warning("ImportBacnetPointHandler: policy ensure failed " + t.getMessage());
        }

        try {
            if (!proxy.getEnabled()) proxy.setEnabled(true);
        } catch (Throwable t) {
            log.warning("ImportBacnetPointHandler: enable failed point=" + pointId + " " + t.getMessage());
        }

        // COV is enabled at the device level for every import, whether or not the chosen policy
        // needs COV.
        if (!device.getUseCov()) device.setUseCov(true);

        String policy = job.payloadString("tuning_policy");
        // An absent or blank tuning_policy falls back to the kind's default, and the value is
        // trimmed before it is compared, stored and reported.
        if (policy == null || policy.trim().isEmpty()) policy = kind.tuningPolicy;
        policy = policy.trim();
        String oldPolicy = proxy.getTuningPolicyName();
        if (!policy.equals(oldPolicy)) proxy.setTuningPolicyName(policy);
        // The name is read back after it is set; if the proxy does not keep the exact string, the
        // job errors while the created or reused point stays in place without an ownership entry.
        if (!policy.equals(proxy.getTuningPolicyName())) {
            return JobResult.error("tuningPolicyName did not retain " + policy);
        }

        boolean policyUseCov = false;
        try {
            BTuningPolicy tp = proxy.getTuningPolicy();
            if (tp instanceof BBacnetTuningPolicy) {
                BBacnetTuningPolicy bp = (BBacnetTuningPolicy) tp;
                // policyUseCov reports the resolved policy's own COV flag; when the policy
                // requires COV but the flag is off, it is switched on and read back so the report
                // shows the stored value.
                policyUseCov = bp.getUseCov();
                if (ValsarixTuningPolicies.requiresCov(policy) && !policyUseCov) {
                    bp.setUseCov(true);
                    policyUseCov = bp.getUseCov();
                }
            }
        } catch (Throwable t) {
            log.warning("ImportBacnetPointHandler: tuning policy inspect failed " + t.getMessage());
        }

        try {
            device.setDisableDeviceOnCovSubscriptionFailure(false);
        } catch (Throwable ignored) { }

        // The device is enabled before the subscribe or read below, so those operate on an enabled
        // device.
        if (!device.getEnabled()) device.setEnabled(true);

        String covPace = "";
        if (ValsarixTuningPolicies.requiresCov(policy)) {
            // Short pause before the COV subscribe attempt.
            try {
                Thread.sleep(400L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            CovSubscribePacer.Attempt att = CovSubscribePacer.subscribeOnce(device, proxy);
            // cov_pace carries the pacer's attempt status into the JSON; it stays empty for polled
            // policies.
            covPace = att.status;
        } else {
            try {
                // For polled policies a single unsubscribed read is requested to start data
                // flowing, and its failure is only logged.
                proxy.readUnsubscribed(null);
            } catch (Throwable t) {
                log.warning("ImportBacnetPointHandler: poll kick failed point="
                        + pointId + " " + t.getMessage());
            }
        }

        // Only one branch can hold, because requiresCov picks the mode: a COV policy is live only
        // if the pacer sees a live subscription, and a polled policy only if the proxy reports it
        // is polled.
        boolean covOk = ValsarixTuningPolicies.requiresCov(policy) && CovSubscribePacer.isLive(proxy);
        boolean pollOk = !ValsarixTuningPolicies.requiresCov(policy) && proxy.isPolled();
        boolean liveOk = covOk || pollOk;

        String readStatus = "";
        String lastReadError = "";
        try { readStatus = String.valueOf(proxy.getReadStatus()); } catch (Throwable ignored) { }
        try {
            if (proxy.getLastReadError() != null) {
                lastReadError = String.valueOf(proxy.getLastReadError());
            }
        } catch (Throwable ignored) { }

        // Removal on Object Unknown is skipped while the device is down, so an unreachable device
        // never causes a proxy to be deleted.
        if (BacnetProxyHealth.isObjectUnknown(proxy) && !SupervisorNetworkStore.deviceIsDown(device)) {
            String slotToDrop = point.getName();
            log.warning("ImportBacnetPointHandler: Object Unknown — removing proxy point_id="
                    + pointId + " slot=" + slotToDrop + " " + kind.objectClass + objectInstance
                    + " read_status=" + readStatus + " last_read_error=" + lastReadError);
            try {
                points.remove(slotToDrop);
            } catch (Throwable t) {
                log.warning("ImportBacnetPointHandler: Object Unknown remove failed slot="
                        + slotToDrop + " " + t.getMessage());
            }
            // The ownership entry is dropped together with the slot, so a later redeploy starts
            // from an unregistered key and creates a fresh proxy.
            if (registry.get(ownershipKey) != null) {
                registry.unregister(ownershipKey);
            }
            return JobResult.error("BACnet object missing (Object Unknown); Niagara proxy removed. "
                    + "Recreate on BACnet then redeploy.");
        }

        String ord = SupervisorNetworkStore.componentOrd(point);
        // The final ord is checked again, because a rename or suffix may have moved the point
        // since the earlier check on the parent path.
        DriverSpace.assertAllowed(ord, registry);
        OwnedEntry existingEntry = registry.get(ownershipKey);
        if (existingEntry == null) {
            // A new key is registered with the kind's component type and design_id; an existing
            // key only gets its slot ord updated, and only when the ord has changed, such as after
            // a rename.
            registry.register(ownershipKey, ord, kind.componentType, designId);
        } else if (!ord.equals(existingEntry.slotOrd)) {
            registry.updateSlotOrd(ownershipKey, ord);
        }

        // The snapshot mixes job inputs with live proxy and device diagnostics read at this
        // moment, so COV and poll flags reflect state just after the subscribe or read attempt.
        SimpleJson.Builder data = SimpleJson.object()
                .put("status", status)
                .put("point_id", pointId)
                .put("device_instance", deviceInstance)
                .put("object_class", kind.objectClass)
                .put("object_instance", objectInstance)
                .put("writable", kind.writable)
                .put("tuning_policy", policy)
                .put("requires_cov", ValsarixTuningPolicies.requiresCov(policy))
                .put("cov_pace", covPace)
                .put("live_ok", liveOk)
                .put("is_cov", proxy.isCOV())
                .put("is_cov_pending", proxy.isCOVPending())
                .put("is_polled", proxy.isPolled())
                .put("policy_use_cov", policyUseCov)
                .put("device_use_cov", device.getUseCov())
                .put("proxy_enabled", proxy.getEnabled())
                .put("read_status", readStatus)
                .put("last_read_error", lastReadError)
                .put("device_address", SupervisorNetworkStore.deviceAddressText(device))
                .put("address_valid", device.isAddressValid())
                .put("can_add_cov", device.canAddCov())
                .put("device_status", SupervisorNetworkStore.deviceStatusText(device))
                .put("device_down", SupervisorNetworkStore.deviceIsDown(device))
                .put("last_fail_cause", SupervisorNetworkStore.deviceLastFailCause(device))
                .put("cov_subscriptions", device.getCovSubscriptions())
                .put("slot_ord", ord)
                .put("ownership_key", ownershipKey)
                .put("component_type", kind.componentType);

        // Metadata is applied after the ownership record and snapshot are built, and its results
        // are merged into the same JSON.
        PointMetadataApplier.Combined meta = PointMetadataApplier.apply(job, point, safeSlot);
        meta.mergeInto(data);
        String json = data.build();

        log.info("VALSARIX import_bacnet_point: " + status
                + " point_id=" + pointId + " " + kind.objectClass + objectInstance
                + " policy=" + policy + " live_ok=" + liveOk + " ord=" + ord);

        // Metadata errors take precedence over a not-yet-live proxy; both still return the full
        // JSON as a partial success, not an error.
        if (meta.hasErrors()) {
            return JobResult.partialSuccess(json,
                    "Imported BACnet proxy but facet/tag/ext application had errors");
        }
        if (!liveOk) {
            return JobResult.partialSuccess(json, ValsarixTuningPolicies.requiresCov(policy)
                    ? "Proxy imported; COV subscribe paced (walk continues if not live yet)"
                    : "Proxy imported; polling not live yet");
        }
        return JobResult.success(json);
    }

    /**
     * Removes proxies for the same object instance but a different object type.
     * A mismatching slot is only removed when it is the slot registered under the
     * incoming ownership key; other siblings are kept.
     */
    private static void removeStaleTypeMismatches(BBacnetPointDeviceExt points,
                                             int objectInstance,
                                             int desiredObjectType,
                                             String ownershipKey,
                                             OwnershipRegistry registry) {
        BControlPoint[] kids;
        try {
            kids = points.getChildren(BControlPoint.class);
        } catch (Throwable t) {
            return;
        }
        if (kids == null) return;
        for (int i = 0; i < kids.length; i++) {
            BControlPoint kid = kids[i];
            if (kid == null || !(kid.getProxyExt() instanceof BBacnetProxyExt)) continue;
            BBacnetProxyExt px = (BBacnetProxyExt) kid.getProxyExt();
            BBacnetObjectIdentifier oid;
            try {
                oid = px.getObjectId();
            } catch (Throwable t) {
                continue;
            }
            if (oid == null) continue;
            if (oid.getInstanceNumber() != objectInstance) continue;
            int existingType = oid.getObjectType();
            if (existingType == desiredObjectType) continue;
            String slot = kid.getName();
            String kidOrd = SupervisorNetworkStore.componentOrd(kid);
            if (!slotOwnedByKey(registry, ownershipKey, kidOrd)) {
                log.info("ImportBacnetPointHandler: keep sibling instance=" + objectInstance
                        + " slot=" + slot
                        + " existing_type=" + existingType
                        + " desired_type=" + desiredObjectType
                        + " incoming_key=" + ownershipKey);
                continue;
            }
            log.info("ImportBacnetPointHandler: removing stale type mismatch ownership_key=" + ownershipKey
                    + " slot=" + slot
                    + " existing_type=" + existingType
                    + " desired_type=" + desiredObjectType);
            try {
                points.remove(slot);
            } catch (Throwable t) {
                log.warning("ImportBacnetPointHandler: stale remove failed slot="
                        + slot + " " + t.getMessage());
            }
        }
    }

    private static boolean slotOwnedByKey(OwnershipRegistry registry,
                                            String ownershipKey,
                                            String kidOrd) {
        // Any missing input, missing registry entry or empty stored ord counts as not owned, so
        // uncertainty always keeps the sibling.
        if (registry == null || ownershipKey == null || ownershipKey.isEmpty()) return false;
        if (kidOrd == null || kidOrd.isEmpty()) return false;
        OwnedEntry owned = registry.get(ownershipKey);
        if (owned == null || owned.slotOrd == null || owned.slotOrd.isEmpty()) return false;
        String a = OrdUtil.normalizeSlotPath(owned.slotOrd);
        String b = OrdUtil.normalizeSlotPath(kidOrd);
        // Both ords are normalized before comparison, and an empty normalized path never matches,
        // even when both sides are empty.
        return !a.isEmpty() && a.equals(b);
    }

    /**
     * Returns the slot name the point ends up with: the current name if the desired one is empty,
     * already used, already held by another slot or the rename throws; otherwise the desired name.
     */
    private static String renameIfNeeded(BBacnetPointDeviceExt points, BControlPoint point, String desiredSlot) {
        if (desiredSlot == null || desiredSlot.isEmpty() || desiredSlot.equals(point.getName())) {
            return point.getName();
        }
        if (points.get(desiredSlot) != null) return point.getName();
        try {
            Property slot = points.getProperty(point.getName());
            if (slot == null) return point.getName();
            points.rename(slot, desiredSlot, null);
            log.info("ImportBacnetPointHandler: renamed slot to " + desiredSlot);
            return desiredSlot;
        } catch (Throwable t) {
            log.warning("ImportBacnetPointHandler: rename failed " + t.getMessage());
            return point.getName();
        }
    }
}
