/*
 * Moves or renames an owned component, but only when the new parent lies inside the configured
 * sandbox root. moveOwnedComponent rejects null or empty arguments, logs raw and normalized paths,
 * and derives the new parent's path relative to the root through relativeUnderSandboxRoot. It then
 * checks both the parent and target paths with the SandboxGuard and resolves the target through
 * the resolver to refuse a slot held by another component. Only then does it detach the component
 * from its old slot and add it under the new parent, so every check runs before the tree changes.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.sandbox.SandboxGuard;
import com.valsarix.connector.sandbox.SandboxRootResolver;
import com.valsarix.connector.util.OrdUtil;

import java.util.logging.Logger;

import javax.baja.sys.BComponent;

/**
 * Controlled move/rename helper for owned components.
 *
 * <p>
 * This helper enforces an explicit target parent check against the configured sandbox root.
 * It is intended for callers that know the intended destination parent explicitly.
 * </p>
 */
public final class OwnedComponentMove {
    private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

    /**
     * Only static helpers; not instantiable.
     */
    private OwnedComponentMove() {}

    /**
     * Move and/or rename an owned component under a sandbox-confined parent.
     *
     * <p>
     * Guard layers:
     * </p>
     * <ol>
     * <li>New-parent validation via {@link #relativeUnderSandboxRoot(BComponent, SandboxGuard, SandboxRootResolver)}</li>
     * <li>Sandbox path validation on both the parent and target path</li>
     * <li>Target slot must not be taken by another component</li>
     * <li>Typed {@code add}/{@code remove} only</li>
     * </ol>
     *
     * @param component component to move
     * @param oldParent current parent container
     * @param oldSlotName current slot name on old parent
     * @param newParent target container parent
     * @param newSlotName target slot name on new parent
     * @param guard sandbox guard for root boundary
     * @param resolver sandbox root resolver
     * @throws Exception if validation/mutation fails
     */
    public static void moveOwnedComponent(BComponent component,
                                             BComponent oldParent,
                                             String oldSlotName,
                                             BComponent newParent,
                                             String newSlotName,
                                             SandboxGuard guard,
                                             SandboxRootResolver resolver) throws Exception {
        // Every argument check throws before any path is resolved or logged, so invalid calls
        // leave the tree untouched.
        if (component == null) throw new IllegalArgumentException("component is null");
        if (oldParent == null) throw new IllegalArgumentException("oldParent is null");
        if (newParent == null) throw new IllegalArgumentException("newParent is null");
        if (oldSlotName == null || oldSlotName.isEmpty()) {
            throw new IllegalArgumentException("oldSlotName is empty");
        }
        if (newSlotName == null || newSlotName.isEmpty()) {
            throw new IllegalArgumentException("newSlotName is empty");
        }

        // Log raw and normalized parent and root paths.
        String oldParentRaw = oldParent.getSlotPath().toString();
        // Raw and normalized forms of both parents and the root are logged together, which shows
        // how normalization affected a rejected move.
        String newParentRaw = newParent.getSlotPath().toString();
        String rootRaw = resolver.getSandboxRoot();
        String oldNorm = OrdUtil.normalizeSlotPath(oldParentRaw);
        String newNorm = OrdUtil.normalizeSlotPath(newParentRaw);
        String rootNorm = OrdUtil.normalizeSlotPath(rootRaw);
        log.info("OwnedComponentMove: old_parent raw='" + oldParentRaw + "' normalized='" + oldNorm
                + "' | new_parent raw='" + newParentRaw + "' normalized='" + newNorm
                + "' | sandbox_root raw='" + rootRaw + "' normalized='" + rootNorm + "'");

        // New parent not under sandbox => hard fail
        String parentRel = relativeUnderSandboxRoot(newParent, guard, resolver);
        // Only the new parent is confined to the sandbox; the old parent is logged but never
        // checked against the root.
        if (parentRel == null) {
            throw new IllegalArgumentException("newParent is outside sandbox root"
                    + " (normalized new_parent='" + newNorm + "' root='" + rootNorm + "')");
        }

        // Parent/target absolute-path guards
        String parentPath = resolver.getSandboxRoot()
                + (parentRel.isEmpty() ? "" : "/" + parentRel);
        // The absolute parent path is rebuilt from the raw sandbox root plus the normalized
        // relative path, then checked along with the full target path including the new slot name.
        guard.assertWithinSandbox(parentPath);
        guard.assertWithinSandbox(parentPath + "/" + newSlotName);

        // Target slot must not already hold a different component
        BComponent conflict = resolver.tryResolveChild(parentRel.isEmpty()
                ? newSlotName
                : (parentRel + "/" + newSlotName));
        // Finding the same component at the target is allowed, which covers a rename to its
        // current name or a move onto its own slot.
        if (conflict != null && conflict != component) {
            throw new IllegalStateException("Cannot move/rename owned component; target slot already exists: " + newSlotName);
        }

        // Typed APIs only: remove from old parent, add to new parent. A failed add puts the
        // component back in its old slot before the failure propagates, so it is never lost.
        oldParent.remove(oldSlotName);
        try {
            newParent.add(newSlotName, component);
        } catch (RuntimeException e) {
            oldParent.add(oldSlotName, component);
            throw e;
        }
    }

    /**
     * Returns the slot path relative to the normalized root: the root itself gives an empty
     * string, and a descendant gives the remainder after "root/", so a root of "/Drivers/Box" maps
     * "/Drivers/Box/A/B" to "A/B". A sibling such as "/Drivers/BoxX" returns null because the
     * prefix must end at a "/" boundary.
     */
    private static String relativeUnderSandboxRoot(BComponent c, SandboxGuard guard, SandboxRootResolver resolver) {
        if (c == null) return null;
        String norm = OrdUtil.normalizeSlotPath(c.getSlotPath().toString());
        String rootNorm = OrdUtil.normalizeSlotPath(resolver.getSandboxRoot());
        // Keep root guard, then return a normalized relative path.
        if (!norm.startsWith(rootNorm + "/") && !norm.equals(rootNorm)) {
            return null;
        }
        if (norm.equals(rootNorm)) return "";
        return norm.substring(rootNorm.length() + 1);
    }
}
