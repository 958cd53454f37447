/*
 * Re-applies metadata to a point already recorded in the registry as "point:<id>". handle finds
 * the entry, checks that its ORD lies in an allowed driver space or otherwise inside the sandbox,
 * resolves the component and hands it to PointMetadataApplier. Applier errors make the status
 * "metadata_partial" and turn the result into a partial success.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.bacnet.DriverSpace;
import com.valsarix.connector.bacnet.SupervisorNetworkStore;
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

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

public final class SyncPointHandler implements JobHandler {
  private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

  private final SandboxRootResolver resolver;
  private final SandboxGuard guard;
  private final OwnershipRegistry registry;

  public SyncPointHandler(SandboxRootResolver resolver,
                          SandboxGuard guard,
                          OwnershipRegistry registry) {
    this.resolver = resolver;
    this.guard = guard;
    this.registry = registry;
  }

  @Override
  public JobResult handle(EdgeJob job) throws Exception {
    int pointId = job.payloadInt("point_id");
    if (pointId <= 0) return JobResult.error("Missing or invalid payload field: point_id");

    String ownershipKey = "point:" + pointId;
    OwnedEntry entry = registry.get(ownershipKey);
    // This handler never creates a point, so a point with no registry entry fails the job.
    if (entry == null) {
      return JobResult.error(
          "Point " + pointId + " is not in the ownership registry. "
        + "Run niagara.deploy_import_bacnet_point first.");
    }

    // Driver-space ORDs are checked by DriverSpace, and every other ORD must lie inside the
    // sandbox; a failed assertion propagates out of handle.
    if (DriverSpace.isAllowed(entry.slotOrd, registry)) {
      DriverSpace.assertAllowed(entry.slotOrd, registry);
    } else {
      guard.assertWithinSandbox(entry.slotOrd);
    }

    BComponent pointComponent = resolveComponent(entry.slotOrd);
    if (pointComponent == null) {
      return JobResult.error(
          "Point component not found at " + entry.slotOrd + ". "
        + "It may have been removed outside of this connector.");
    }
    // The applier receives the slot name taken from the registered ORD.
    String safeSlot = OrdUtil.slotNameFromComponentOrd(entry.slotOrd);
    PointMetadataApplier.Combined meta = PointMetadataApplier.apply(job, pointComponent, safeSlot);
    log.info("VALSARIX sync_point: point_id=" + pointId + " slot_ord=" + entry.slotOrd
        + " metadata_errors=" + (meta.hasErrors() ? "yes" : "no"));
    SimpleJson.Builder b = SimpleJson.object()
        .put("status", meta.hasErrors() ? "metadata_partial" : "synced")
        .put("point_id", pointId)
        .put("slot_ord", entry.slotOrd)
        .put("metadata_deferred", false);
    meta.mergeInto(b);
    String data = b.build();
    if (meta.hasErrors()) {
      return JobResult.partialSuccess(data, "sync_point: facet/tag/ext application had errors");
    }
    return JobResult.success(data);
  }

  /**
   * This tries the absolute form from SupervisorNetworkStore first, then the trimmed ORD as given.
   * Lookup exceptions are swallowed, so null means neither candidate resolved to a component.
   */
  private static BComponent resolveComponent(String slotOrd) {
    if (slotOrd == null || slotOrd.trim().isEmpty()) return null;
    String[] candidates = new String[] {
        SupervisorNetworkStore.absoluteSlotOrd(slotOrd),
        slotOrd.trim()
    };
    for (int i = 0; i < candidates.length; i++) {
      try {
        BObject obj = BOrd.make(candidates[i]).get(null);
        if (obj instanceof BComponent) return (BComponent) obj;
      } catch (Exception e) {
        // try next
      }
    }
    return null;
  }
}
