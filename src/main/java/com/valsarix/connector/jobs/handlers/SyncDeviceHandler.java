/*
 * Handles a device sync job by making sure the folder chain
 * Systems/<system>/Controllers/<controller>/Points exists under the sandbox root, with the system
 * and controller folders tracked in the ownership registry as "system:<id>" and "controller:<id>".
 * handle turns the payload names into slot names and builds the desired ORDs. It then reconciles
 * the system folder first, moving it if its registered ORD differs, and the controller folder
 * second, so the controller step always works under the current system folder. After each move the
 * registered ORD prefixes are rewritten. The outcome, with status, ORDs, flags and counters, is
 * returned as a JSON object.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;
import com.valsarix.connector.ownership.OwnedEntry;
import com.valsarix.connector.ownership.OwnershipRegistry;
import com.valsarix.connector.ownership.SlotOrdPrefixUpdateResult;
import com.valsarix.connector.sandbox.SandboxGuard;
import com.valsarix.connector.sandbox.SandboxRootResolver;
import com.valsarix.connector.util.OrdUtil;
import com.valsarix.connector.util.SimpleJson;

import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.util.BFolder;

public final class SyncDeviceHandler implements JobHandler {
  private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

  private final SandboxRootResolver resolver;
  private final SandboxGuard guard;
  private final OwnershipRegistry registry;

  public SyncDeviceHandler(SandboxRootResolver resolver, SandboxGuard guard, OwnershipRegistry registry) {
    this.resolver = resolver;
    this.guard = guard;
    this.registry = registry;
  }

  @Override
  public JobResult handle(EdgeJob job) throws Exception {
    // Any id of zero or below is rejected, so both ids must be positive before any station change
    // is made.
    int designId = job.payloadInt("design_id");
    if (designId <= 0) return JobResult.error("Missing or invalid payload field: design_id");

    int systemId = job.payloadInt("system_id");
    if (systemId <= 0) return JobResult.error("Missing or invalid payload field: system_id");

    int designSystemControllerId = job.payloadInt("design_system_controller_id");
    int controllerIdPayload = job.payloadInt("controller_id");
    int controllerOwnershipId;
    // The controller ownership id is the first positive value of design_system_controller_id, then
    // controller_id, then system_id. For example, 0, 17, 5 gives 17, while 0, 0, 5 gives 5 and
    // logs a warning.
    if (designSystemControllerId > 0) {
      controllerOwnershipId = designSystemControllerId;
    } else if (controllerIdPayload > 0) {
      controllerOwnershipId = controllerIdPayload;
    } else {
      controllerOwnershipId = systemId;
      log.warning("VALSARIX sync_device: design_system_controller_id and controller_id both missing; using system_id="
          + systemId + " for controller ownership key (last resort — SaaS should send controller id)");
    }

    String systemKey = "system:" + systemId;
    String controllerKey = "controller:" + controllerOwnershipId;
    // The legacy key is only checked for a log line below; it is never moved, read for paths or
    // unregistered.
    String legacyDeviceKey = "device:" + systemId;

    String systemNameRaw = job.payloadString("system_name");
    String systemName = systemNameRaw;
    if (systemName != null) systemName = systemName.trim();
    // A blank or whitespace-only name counts as missing, so system 42 with no name becomes
    // "System_42".
    if (systemName == null || systemName.isEmpty()) {
      systemName = "System_" + systemId;
      log.warning("VALSARIX sync_device: system_name missing; using fallback " + systemName);
    }
    // design_name is only logged; it plays no part in any path or registry key.
    String designNamePayload = job.payloadString("design_name");
    if (designNamePayload != null && !designNamePayload.trim().isEmpty()) {
      log.fine("VALSARIX sync_device: design_name present in payload (SaaS metadata only; not used for station paths)");
    }

    String controllerNameRaw = job.payloadString("controller_name");
    String controllerName = controllerNameRaw;
    if (controllerName != null) controllerName = controllerName.trim();
    // Falling back to the system name keeps the controller slot name from ever being empty.
    if (controllerName == null || controllerName.isEmpty()) {
      controllerName = systemName;
    }
    String displayName = job.payloadString("display_name");
    if (displayName != null) displayName = displayName.trim();
    if (displayName == null || displayName.isEmpty()) {
      // The display name is reported in the result only; the station paths are built from the
      // system and controller names.
      displayName = controllerName.isEmpty() ? systemName : controllerName;
    }

    String safeSystem = toSlotName(systemName);
    String safeController = toSlotName(controllerName);

    // Every path is an absolute slot path under the sandbox root, and each ORD is that path with
    // "station:|slot:" in front.
    String root = resolver.getSandboxRoot();
    String systemPath = root + "/Systems/" + safeSystem;
    String systemOrd = "station:|slot:" + systemPath;
    String controllerPath = root + "/Systems/" + safeSystem + "/Controllers/" + safeController;
    String controllerOrd = "station:|slot:" + controllerPath;
    String pointsPath = controllerPath + "/Points";
    String pointsOrd = "station:|slot:" + pointsPath;

    log.info("VALSARIX sync_device: ownership keys system_ownership_key=" + systemKey
        + " controller_ownership_key=" + controllerKey + " controller_ownership_id=" + controllerOwnershipId);
    log.info("VALSARIX sync_device: raw system_name='" + (systemNameRaw == null ? "" : systemNameRaw) + "'"
        + " raw controller_name='" + (controllerNameRaw == null ? "" : controllerNameRaw) + "'"
        + " -> system_name_used='" + systemName + "' controller_name_used='" + controllerName + "'"
        + " | system_slot=" + safeSystem + " controller_slot=" + safeController);
    log.info("VALSARIX sync_device: desired ORDs system_ord=" + systemOrd
        + " controller_ord=" + controllerOrd + " points_folder_ord=" + pointsOrd);

    // The controller path relative to the root is used in the controller step's conflict check
    // through tryResolveChild.
    String relController = "Systems/" + safeSystem + "/Controllers/" + safeController;

    if (registry.isOwned(legacyDeviceKey)) {
      log.info("VALSARIX sync_device: legacy registry key " + legacyDeviceKey + " present; not used for controller reconciliation"
          + " (use " + controllerKey + "); old entry may remain until manual cleanup");
    }

    // These flags and counters collect results from both the system step and the controller step,
    // and all of them go into the result.
    boolean pathChanged = false;
    boolean bindingsMayNeedReview = false;
    boolean systemRenamed = false;
    String oldControllerOrdForResult = "";
    String status = "created";
    int registryPrefixUpdatesConfigOnly = 0;
    int pxFileEntriesSkipped = 0;

    // A null parent makes ensureFolder create Systems under resolver.validateOrCreate(). Systems
    // must exist before the system step because it is the target of any system move.
    BComponent systemsFolder = ensureFolder(null, "Systems", root);

    if (registry.isOwned(systemKey)) {
      OwnedEntry sysEntry = registry.get(systemKey);
      log.info("VALSARIX sync_device: ownership hit system_key=" + systemKey + " current_ord=" + sysEntry.slotOrd);
      BComponent sysComp = resolveOwned(sysEntry.slotOrd);
      // The registered system component no longer resolves. Its entry is dropped so that
      // registerSystemIfMissing later registers the desired ORD.
      if (sysComp == null) {
        log.info("VALSARIX sync_device: system registry stale; unregister " + systemKey);
        registry.unregister(systemKey);
      } else if (!pathsEqualOrd(sysEntry.slotOrd, systemOrd)) {
        log.info("VALSARIX sync_device: system folder reconcile desired=" + systemOrd + " current=" + sysEntry.slotOrd);
        String oldSysOrd = sysEntry.slotOrd;
        String oldRel = relativeUnderRoot(oldSysOrd, root);
        // A registered system outside Systems/ is not moved. Its entry is dropped and ensureFolder
        // below builds the desired folder fresh.
        if (oldRel == null || !oldRel.startsWith("Systems/")) {
          log.warning("VALSARIX sync_device: system registry path not under Systems/; unregister " + systemKey);
          registry.unregister(systemKey);
        } else {
          String sysParentOrd = OrdUtil.parentOrdFromComponentOrd(oldSysOrd);
          String oldSysSlot = OrdUtil.slotNameFromComponentOrd(oldSysOrd);
          log.info("VALSARIX sync_device: system ORD parse raw=" + oldSysOrd
              + " normalized=" + OrdUtil.normalizeSlotPath(oldSysOrd)
              + " derived_parent_ord=" + sysParentOrd + " derived_slot=" + oldSysSlot);
          // If the ORD cannot be split into a parent and a slot, the job fails before anything in
          // the station changes.
          if (sysParentOrd.isEmpty() || oldSysSlot.isEmpty()) {
            return JobResult.error("Cannot derive system folder parent/slot from: " + oldSysOrd);
          }
          BComponent oldParent = resolveOwned(sysParentOrd);
          if (oldParent == null) {
            return JobResult.error("Cannot resolve system folder parent: " + sysParentOrd);
          }
          // This guards against a parse that yields the folder itself as its own parent, which
          // would make the move meaningless.
          if (oldParent == sysComp) {
            return JobResult.error("Invalid system move: derived parent equals system folder (ORD malformed?): " + oldSysOrd);
          }
          // Another component already sitting at the target slot stops the job instead of being
          // replaced. The folder itself found at the target does not count as a conflict.
          BComponent conflict = resolver.tryResolveChild("Systems/" + safeSystem);
          if (conflict != null && conflict != sysComp) {
            log.warning("VALSARIX sync_device: system rename conflict; target slot exists: " + safeSystem);
            return JobResult.error("Cannot move/rename owned component; target slot already exists: " + safeSystem);
          }
          // Only IllegalStateException from the move becomes a job error; any other exception
          // propagates out of handle.
          try {
            OwnedComponentMove.moveOwnedComponent(sysComp, oldParent, oldSysSlot, systemsFolder, safeSystem, guard, resolver);
          } catch (IllegalStateException ex) {
            log.warning("VALSARIX sync_device: system move failed: " + ex.getMessage());
            return JobResult.error(ex.getMessage());
          }
          // Registered ORDs of the CONFIG_REGISTRY_PREFIX_TYPES types that start with the old
          // system ORD are rewritten to the new one. This runs before the controller step, so any
          // controller entry rewritten here is already current when that step reads it.
          SlotOrdPrefixUpdateResult pu = registry.updateSlotOrdPrefix(
              oldSysOrd, systemOrd, OwnershipRegistry.CONFIG_REGISTRY_PREFIX_TYPES);
          registryPrefixUpdatesConfigOnly += pu.updatedEntries;
          pxFileEntriesSkipped += pu.skippedPxFileEntries;
          log.info("VALSARIX sync_device: system_renamed registry_prefix_updates_config_only=" + pu.updatedEntries
              + " px_file_entries_skipped=" + pu.skippedPxFileEntries);
          pathChanged = true;
          bindingsMayNeedReview = true;
          systemRenamed = true;
        }
      }
    }

    // ensureFolder looks up existing folders first, so after a move these calls return the moved
    // folder instead of creating a new one.
    BComponent systemFolder = ensureFolder(systemsFolder, safeSystem, root + "/Systems");
    BComponent controllersFolder = ensureFolder(systemFolder, "Controllers", systemPath);
    // The controller path is checked against the sandbox before any controller create, move or
    // registration happens.
    guard.assertWithinSandbox(controllerPath);

    if (registry.isOwned(controllerKey)) {
      OwnedEntry ctrlEntry = registry.get(controllerKey);
      log.info("VALSARIX sync_device: ownership hit controller_key=" + controllerKey + " current_ord=" + ctrlEntry.slotOrd);
      BComponent ownedCtrl = resolveOwned(ctrlEntry.slotOrd);
      // The registered controller no longer resolves. Its old ORD is kept for the result, the
      // chain is rebuilt at the desired path and re-registered, and the status becomes
      // "recreated".
      if (ownedCtrl == null) {
        log.info("VALSARIX sync_device: controller registry stale; recreate hierarchy controller_key=" + controllerKey);
        oldControllerOrdForResult = ctrlEntry.slotOrd;
        registry.unregister(controllerKey);
        BComponent controllerFolder = ensureFolder(controllersFolder, safeController, systemPath + "/Controllers");
        ensureFolder(controllerFolder, "Points", controllerPath);
        registry.register(controllerKey, controllerOrd, "folder", designId);
        registerSystemIfMissing(systemKey, systemOrd, designId);
        status = "recreated";
        pathChanged = true;
        bindingsMayNeedReview = true;
      } else if (pathsEqualOrd(ctrlEntry.slotOrd, controllerOrd)) {
        log.info("VALSARIX sync_device: desired vs current controller ORD match; idempotent ensure");
        BComponent controllerFolder = ensureFolder(controllersFolder, safeController, systemPath + "/Controllers");
        ensureFolder(controllerFolder, "Points", controllerPath);
        registerSystemIfMissing(systemKey, systemOrd, designId);
        status = "already_exists";
      } else {
        log.info("VALSARIX sync_device: controller reconcile desired=" + controllerOrd + " current=" + ctrlEntry.slotOrd);
        oldControllerOrdForResult = ctrlEntry.slotOrd;
        String oldControllerOrd = ctrlEntry.slotOrd;
        String oldRel = relativeUnderRoot(oldControllerOrd, root);
        // Unlike the system step, a controller registered outside Systems/ fails the job instead
        // of being unregistered.
        if (oldRel == null || !oldRel.startsWith("Systems/")) {
          return JobResult.error("Owned controller path is outside sandbox: " + oldControllerOrd);
        }
        String ctrlParentOrd = OrdUtil.parentOrdFromComponentOrd(oldControllerOrd);
        String oldControllerSlot = OrdUtil.slotNameFromComponentOrd(oldControllerOrd);
        log.info("VALSARIX sync_device: controller ORD parse raw=" + oldControllerOrd
            + " normalized=" + OrdUtil.normalizeSlotPath(oldControllerOrd)
            + " derived_parent_ord=" + ctrlParentOrd + " derived_slot=" + oldControllerSlot);
        if (ctrlParentOrd.isEmpty() || oldControllerSlot.isEmpty()) {
          return JobResult.error("Cannot derive controller parent/slot from: " + oldControllerOrd);
        }
        BComponent oldParent = resolveOwned(ctrlParentOrd);
        if (oldParent == null) {
          return JobResult.error("Cannot resolve controller folder parent: " + ctrlParentOrd);
        }
        if (oldParent == ownedCtrl) {
          return JobResult.error("Invalid controller move: derived parent equals controller folder (ORD malformed?): " + oldControllerOrd);
        }
        // Comparing parent folders tells a rename apart from a move. For example,
        // Systems/A/Controllers/C1 to Systems/A/Controllers/C2 keeps the same parent and gives
        // "controller_renamed", while a move from Systems/B/Controllers/C1 gives
        // "controller_moved".
        String desiredControllersParentOrd = OrdUtil.parentOrdFromComponentOrd(controllerOrd);
        boolean sameControllersParent = pathsEqualOrd(ctrlParentOrd, desiredControllersParentOrd);
        log.info("VALSARIX sync_device: controller move decision same_controllers_parent=" + sameControllersParent
            + " old_derived_parent_ord=" + ctrlParentOrd + " desired_derived_parent_ord=" + desiredControllersParentOrd
            + " resolved_old_parent_path=" + oldParent.getSlotPath().toString());
        // A different component already at the target controller slot stops the job instead of
        // being replaced.
        BComponent conflict = resolver.tryResolveChild(relController);
        if (conflict != null && conflict != ownedCtrl) {
          log.warning("VALSARIX sync_device: controller reconcile conflict; target slot exists: " + safeController);
          return JobResult.error("Cannot move/rename owned component; target slot already exists: " + safeController);
        }
        try {
          OwnedComponentMove.moveOwnedComponent(ownedCtrl, oldParent, oldControllerSlot, controllersFolder, safeController, guard, resolver);
        } catch (IllegalStateException ex) {
          log.warning("VALSARIX sync_device: controller move failed: " + ex.getMessage());
          return JobResult.error(ex.getMessage());
        }
        // After the move, ownedCtrl is the folder now at controllerPath. Its Points child is
        // resolved, or created if absent, at the new location.
        ensureFolder(ownedCtrl, "Points", controllerPath);
        // Registered ORDs beneath the old controller ORD of the CONFIG_REGISTRY_PREFIX_TYPES types
        // are rewritten to the new prefix; counts of updated and skipped entries add to the
        // totals.
        SlotOrdPrefixUpdateResult pu = registry.updateSlotOrdPrefix(
            oldControllerOrd, controllerOrd, OwnershipRegistry.CONFIG_REGISTRY_PREFIX_TYPES);
        registryPrefixUpdatesConfigOnly += pu.updatedEntries;
        pxFileEntriesSkipped += pu.skippedPxFileEntries;
        log.info("VALSARIX sync_device: controller_moved/renamed registry_prefix_updates_config_only=" + pu.updatedEntries
            + " px_file_entries_skipped=" + pu.skippedPxFileEntries);
        // This re-registers the system if the system step dropped its entry as stale or outside
        // Systems/.
        registerSystemIfMissing(systemKey, systemOrd, designId);
        status = sameControllersParent ? "controller_renamed" : "controller_moved";
        pathChanged = true;
        bindingsMayNeedReview = true;
      }
    } else {
      // With no controller entry, any folders already at the desired path are reused by
      // ensureFolder and then registered as owned.
      log.info("VALSARIX sync_device: no controller ownership for " + controllerKey + "; creating hierarchy to " + pointsPath);
      BComponent controllerFolder = ensureFolder(controllersFolder, safeController, systemPath + "/Controllers");
      ensureFolder(controllerFolder, "Points", controllerPath);
      registry.register(controllerKey, controllerOrd, "folder", designId);
      registerSystemIfMissing(systemKey, systemOrd, designId);
      status = "created";
    }

    log.info("VALSARIX sync_device: done status=" + status + " system_id=" + systemId
        + " path_changed=" + pathChanged + " system_renamed=" + systemRenamed
        + " registry_prefix_updates_config_only=" + registryPrefixUpdatesConfigOnly
        + " px_file_entries_skipped=" + pxFileEntriesSkipped);
    // The result reports the names and ORDs actually used, not the raw payload values.
    return JobResult.success(syncDeviceResultData(status, systemName, controllerName, displayName,
        systemOrd, controllerOrd, pointsOrd, systemId, controllerOwnershipId,
        systemKey, controllerKey, oldControllerOrdForResult, pathChanged, bindingsMayNeedReview,
        systemRenamed, registryPrefixUpdatesConfigOnly, pxFileEntriesSkipped));
  }

  /**
   * An existing system entry is never overwritten here, so only an absent key gets the desired
   * ORD.
   */
  private void registerSystemIfMissing(String systemKey, String systemOrd, int designId) {
    if (!registry.isOwned(systemKey)) {
      registry.register(systemKey, systemOrd, "folder", designId);
      log.info("VALSARIX sync_device: registered " + systemKey + " -> " + systemOrd);
    }
  }

  /**
   * This tries a lookup relative to the sandbox root first, then falls back to resolving the full
   * ORD. Any exception gives null, so a malformed ORD is treated like a missing component. An ORD
   * equal to the root gives an empty relative path and goes straight to the fallback.
   */
  private BComponent resolveOwned(String slotOrd) {
    String rel = relativeUnderRoot(slotOrd, resolver.getSandboxRoot());
    if (rel != null && !rel.isEmpty()) {
      BComponent c = resolver.tryResolveChild(rel);
      if (c != null) return c;
    }
    try {
      BOrd ord = BOrd.make(slotOrd);
      BObject obj = ord.get(null);
      return obj instanceof BComponent ? (BComponent) obj : null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Both sides go through the guard's normalizeSlotPath, so differences that normalization removes
   * do not count as a path change.
   */
  private boolean pathsEqualOrd(String a, String b) {
    return guard.normalizeSlotPath(a).equals(guard.normalizeSlotPath(b));
  }

  /**
   * For example, if the path and root normalize to /S/Systems/A and /S, the result is "Systems/A".
   * The root itself gives "", and anything else gives null.
   */
  private String relativeUnderRoot(String ordOrPath, String sandboxRoot) {
    String p = guard.normalizeSlotPath(ordOrPath);
    String r = guard.normalizeSlotPath(sandboxRoot);
    // Appending "/" keeps a sibling such as /S2 from being treated as inside /S.
    if (!p.startsWith(r + "/") && !p.equals(r)) return null;
    if (p.equals(r)) return "";
    return p.substring(r.length() + 1);
  }

  private static String syncDeviceResultData(
      String status,
      String systemNameUsed,
      String controllerNameUsed,
      String displayNameUsed,
      String systemOrd,
      String controllerOrd,
      String pointsOrd,
      int systemId,
      int controllerOwnershipId,
      String systemOwnershipKey,
      String controllerOwnershipKey,
      String oldControllerOrd,
      boolean pathChanged,
      boolean bindingsMayNeedReview,
      boolean systemRenamed,
      int registryPrefixUpdatesConfigOnly,
      int pxFileEntriesSkipped) {
    // slot_ord repeats controller_ord in the result.
    SimpleJson.Builder b = SimpleJson.object()
        .put("status", status)
        .put("system_name_used", systemNameUsed)
        .put("controller_name_used", controllerNameUsed)
        .put("display_name_used", displayNameUsed == null ? "" : displayNameUsed)
        .put("system_ord", systemOrd)
        .put("controller_ord", controllerOrd)
        .put("slot_ord", controllerOrd)
        .put("points_folder_ord", pointsOrd)
        .put("system_id", systemId)
        .put("controller_ownership_id", controllerOwnershipId)
        .put("system_ownership_key", systemOwnershipKey)
        .put("controller_ownership_key", controllerOwnershipKey)
        .put("path_changed", pathChanged)
        .put("bindings_may_need_review", bindingsMayNeedReview)
        .put("system_renamed", systemRenamed)
        .put("registry_prefix_updates_config_only", registryPrefixUpdatesConfigOnly)
        .put("px_file_entries_skipped", pxFileEntriesSkipped);
    // old_controller_ord appears only when the controller was recreated or moved.
    if (oldControllerOrd != null && !oldControllerOrd.isEmpty()) {
      b.put("old_controller_ord", oldControllerOrd);
    }
    return b.build();
  }

  /**
   * Resolve or create a BFolder at parentPath/name. The result is the
   * FOLDER itself, never its parent.
   */
  private BComponent ensureFolder(BComponent parent, String name, String parentPath) throws Exception {
  // The sandbox check comes before the lookup. relPath drops the root and one slash, so parentPath
  // must start with the root string exactly; for example, root /S and child /S/Systems give
  // "Systems".
  String childPath = parentPath + "/" + name;
  guard.assertWithinSandbox(childPath);
  String relPath = childPath.substring(resolver.getSandboxRoot().length() + 1);
  // An existing folder at the path is returned whatever parent was passed; the parent is used only
  // when a new folder has to be created.
  BComponent existing = resolver.tryResolveChild(relPath);
  if (existing != null) return existing;
  // Make sure the parent is at least at sandbox root
  if (parent == null) {
    // A null parent means the folder is created directly under the sandbox root component.
    parent = resolver.validateOrCreate();
  }
  BFolder folder = new BFolder();
  parent.add(name, folder);
  return folder;
  }

  /** Slot-safe name: alphanumeric and underscores only, prefixed if it does not start with a letter. */
  public static String toSlotName(String raw) {
  if (raw == null) return "unknown";
  // For example, " 3rd Floor-AHU " becomes "3rd_Floor_AHU" and then "d_3rd_Floor_AHU", and ""
  // becomes "d_". Because runs of underscores collapse, "A-B" and "A  B" both map to "A_B".
  String safe = raw.trim().replaceAll("[^a-zA-Z0-9_]", "_").replaceAll("_+", "_");
  if (safe.isEmpty() || !Character.isLetter(safe.charAt(0))) {
    safe = "d_" + safe;
  }
  return safe;
  }

}
