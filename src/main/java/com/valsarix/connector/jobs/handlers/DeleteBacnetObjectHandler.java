/*
 * Lookup walks network, device, points folder and child points in turn, and each missing step
 * returns its own reason code: no_network, no_device, no_points, empty or not_found. A matching
 * point is tied to an ownership key through its slot ORD and checked with
 * DriverSpace.assertAllowed. It is then removed from the points folder and only after that
 * unregistered, so this handler never drops the entry of a point it failed to remove.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.bacnet.BacnetPointKinds;
import com.valsarix.connector.bacnet.DriverSpace;
import com.valsarix.connector.bacnet.SupervisorNetworkStore;
import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;
import com.valsarix.connector.ownership.OwnedEntry;
import com.valsarix.connector.ownership.OwnershipRegistry;
import com.valsarix.connector.util.SimpleJson;
import com.tridium.bacnetAws.BBacnetAwsNetwork;

import java.util.logging.Logger;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.point.BBacnetPointDeviceExt;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BControlPoint;

/**
 * Removes a BACnet object from the Niagara supervisor tree by locating the
 * {@code BBacnetPointDeviceExt} child whose proxy ObjectId matches
 * the requested (type, instance).
 *
 * Success shape is {@code {"status":"deleted"|"already_absent"|"skipped_unowned", ...}}.
 * A missing network, device or component is reported as success with
 * status {@code already_absent}, not as a failure. Only owned components are removed.
 */
public final class DeleteBacnetObjectHandler implements JobHandler {
    private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

    private final OwnershipRegistry registry;

    public DeleteBacnetObjectHandler(OwnershipRegistry registry) {
        this.registry = registry;
    }

    @Override
    public JobResult handle(EdgeJob job) throws Exception {
        // A missing or negative object instance, or a device instance of zero or below, is rejected
        // with one shared message, before any lookup. Object instance 0 is a valid object.
        int deviceInstance = job.payloadInt("device_instance");
        Integer objectValue = SimpleJson.getInt(job.getPayloadJson(), "object_instance");
        int objectInstance = objectValue != null ? objectValue : -1;
        if (deviceInstance <= 0 || objectInstance < 0) {
            return JobResult.error("Missing device_instance or object_instance");
        }

        // object_type is tried first, and point_type only when object_type yields no kind, so a
        // payload carrying both is matched by object_type.
        BacnetPointKinds kind = BacnetPointKinds.fromAny(job.payloadString("object_type"));
        if (kind == null) {
            kind = BacnetPointKinds.fromAny(job.payloadString("point_type"));
        }
        if (kind == null) {
            return JobResult.error("Unknown object_type / point_type for delete_bacnet_object");
        }

        String slotName = job.payloadString("network_slot_name");
        // The network is only looked up here, never created, so an unknown network_slot_name ends
        // the job successfully with reason no_network.
        BBacnetAwsNetwork net = SupervisorNetworkStore.resolveExisting(slotName);
        if (net == null) {
            return JobResult.success(alreadyAbsent("no_network"));
        }
        BBacnetDevice dev = SupervisorNetworkStore.lookupDevice(net, deviceInstance);
        if (dev == null) {
            return JobResult.success(alreadyAbsent("no_device"));
        }
        BBacnetPointDeviceExt pointsFolder = dev.getPoints();
        if (pointsFolder == null) {
            return JobResult.success(alreadyAbsent("no_points"));
        }

        BControlPoint[] existing;
        try {
            // Any Throwable while listing children, including a failed array cast, is reported as
            // an error rather than as absent, because the device exists but cannot be searched.
            existing = pointsFolder.getChildren(BControlPoint.class);
        } catch (Throwable t) {
            return JobResult.error("Cannot list device points: " + t.getMessage());
        }
        if (existing == null) {
            return JobResult.success(alreadyAbsent("empty"));
        }

        BControlPoint match = null;
        // Points are skipped when they are null, not backed by a BACnet proxy extension, or have
        // an ObjectId that is null or cannot be read. The first point whose object type equals
        // kind.objectType and whose instance equals object_instance wins, and later duplicates are
        // left alone.
        for (int i = 0; i < existing.length; i++) {
            BControlPoint cp = existing[i];
            if (cp == null) {
                continue;
            }
            if (!(cp.getProxyExt() instanceof BBacnetProxyExt)) {
                continue;
            }
            BBacnetProxyExt ext = (BBacnetProxyExt) cp.getProxyExt();
            BBacnetObjectIdentifier oid;
            try {
                oid = ext.getObjectId();
            } catch (Throwable t) {
                continue;
            }
            if (oid == null) {
                continue;
            }
            if (oid.getObjectType() == kind.objectType
                    && oid.getInstanceNumber() == objectInstance) {
                match = cp;
                break;
            }
        }
        if (match == null) {
            log.info("DeleteBacnetObjectHandler: already_absent "
                    + kind.objectClass + objectInstance + " device=" + deviceInstance);
            return JobResult.success(alreadyAbsent("not_found"));
        }

        // Ownership is found by the component's slot ORD, not by instance numbers. A matching
        // point unknown to the registry is left in place and reported as skipped_unowned with
        // already_absent true.
        String slotOrd = SupervisorNetworkStore.componentOrd(match);
        String ownershipKey = registry.ownershipKeyForSlotOrd(slotOrd);
        if (ownershipKey == null || ownershipKey.isEmpty()) {
            log.info("DeleteBacnetObjectHandler: skip unowned slot="
                    + match.getName() + " " + kind.objectClass + objectInstance);
            return JobResult.success(SimpleJson.object()
                    .put("status", "skipped_unowned")
                    .put("already_absent", true)
                    .put("object_class", kind.objectClass)
                    .put("object_instance", objectInstance)
                    .put("slot_ord", slotOrd == null ? "" : slotOrd)
                    .build());
        }
        // The allow check runs only for owned points and before removal. If it throws, the
        // exception leaves handle and nothing is removed or unregistered.
        DriverSpace.assertAllowed(slotOrd, registry);

        String pointSlot = match.getName();
        // Removal uses the point's current slot name in the folder, not its ORD.
        try {
            pointsFolder.remove(pointSlot);
        } catch (Throwable t) {
            // Removal failed: report already absent if the ownership entry is gone meanwhile.
            OwnedEntry stillThere = registry.get(ownershipKey);
            if (stillThere == null) {
                return JobResult.success(alreadyAbsent("already_unregistered"));
            }
            return JobResult.error(
                    "Failed to remove Niagara proxy " + pointSlot + ": " + t.getMessage());
        }

        // Unregistering only after a successful remove keeps the entry for any point that is still
        // in the tree.
        registry.unregister(ownershipKey);
        log.info("DeleteBacnetObjectHandler: deleted ownership_key=" + ownershipKey
                + " slot=" + pointSlot + " " + kind.objectClass + objectInstance);
        return JobResult.success(SimpleJson.object()
                .put("status", "deleted")
                .put("ownership_key", ownershipKey)
                .put("slot_ord", slotOrd == null ? "" : slotOrd)
                .put("object_class", kind.objectClass)
                .put("object_instance", objectInstance)
                .put("already_absent", false)
                .build());
    }

    /**
     * Builds the shared success body for every already_absent outcome; reason names the lookup
     * step that came up empty.
     */
    private static String alreadyAbsent(String reason) {
        return SimpleJson.object()
                .put("status", "already_absent")
                .put("already_absent", true)
                .put("reason", reason)
                .build();
    }
}
