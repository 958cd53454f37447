/*
 * Deletes the Graphics subfolder and then the folder itself for an old single-segment system
 * folder under valsarix/Systems. Each directory is deleted only when it resolves, is a directory, and
 * can be listed and found empty. Lookup, emptiness checks and deletes all pass the SandboxGuard
 * first, and a rejected path is treated as absent. Listing and deleting go through reflection
 * probes of BAbstractFile and BFileSystem methods, so any uncertainty (no usable list method, an
 * unknown return type, a failed probe) counts as non-empty. The outcome of each step is recorded
 * in telemetry objects returned to the caller.
 */
package com.valsarix.connector.files;

import com.valsarix.connector.sandbox.SandboxGuard;
import com.valsarix.connector.util.PxFileOrd;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * Narrow, defensive cleanup for old empty valsarix connector FILES directories only:
 * {@code valsarix/Systems/<old>} and {@code valsarix/Systems/<old>/Graphics}.
 */
public final class OwnedFilesTreeCleanup {

    private static final Logger log = Logger.getLogger("com.valsarix.connector.files");

    /**
     * Set on the first failed listing, so the API-limitation warning is logged only once per class
     * load; the IOException is still thrown on every call.
     */
    private static final AtomicBoolean LIST_API_LIMITATION_LOGGED = new AtomicBoolean(false);

    private OwnedFilesTreeCleanup() {}

    /**
     * Works bottom-up: Graphics is deleted first because the system folder can only list as empty
     * once that child is gone. Invalid or identical old and new bodies return a skipped result
     * before anything is touched, and the new folder is only validated, never deleted.
     */
    public static OldEmptyDirsCleanupResult removeOldEmptyGraphicsAndSystemDirs(
            String oldSystemFolderBody,
            String newSystemFolderBody,
            SandboxGuard guard) {
        String oldSys = PxFileOrd.normalizeFilesRelativeBody(oldSystemFolderBody);
        String newSys = PxFileOrd.normalizeFilesRelativeBody(newSystemFolderBody);
        // For example, old "valsarix/Systems/A" and new "valsarix/Systems/B" proceed, while identical
        // bodies, or "valsarix/Systems/A/Graphics" as either one, are skipped.
        if (!isValidOwnedSystemFolderBody(oldSys) || !isValidOwnedSystemFolderBody(newSys)
                || oldSys.equals(newSys)) {
            return OldEmptyDirsCleanupResult.skipped(oldSys, newSys, true);
        }
        String graphicsBody = oldSys + "/Graphics";
        log.info("OwnedFilesTreeCleanup: old_graphics_dir_body=" + graphicsBody);
        log.info("OwnedFilesTreeCleanup: old_system_dir_body=" + oldSys);

        DirDeleteTelemetry g = deleteEmptyDirectoryWithTelemetry(graphicsBody, guard);
        log.info("OwnedFilesTreeCleanup: graphics_dir_exists_before=" + g.existsBefore
                + " graphics_dir_delete_attempted=" + g.deleteAttempted
                + " graphics_dir_exists_after=" + g.existsAfter
                + " API=" + g.apiUsed);

        DirDeleteTelemetry s = deleteEmptyDirectoryWithTelemetry(oldSys, guard);
        log.info("OwnedFilesTreeCleanup: system_dir_exists_before=" + s.existsBefore
                + " system_dir_delete_attempted=" + s.deleteAttempted
                + " system_dir_exists_after=" + s.existsAfter
                + " API=" + s.apiUsed);

        // Existence is resolved again after both attempts instead of reusing the telemetry flags,
        // so the summary reflects the tree as it is now.
        boolean dirsStillPresent =
                directoryExists(graphicsBody, guard) || directoryExists(oldSys, guard);
        // The final false marks this as a real run, not a skipped one.
        return new OldEmptyDirsCleanupResult(graphicsBody, oldSys,
                g.existsBefore, g.deleteAttempted, g.existsAfter, g.apiUsed,
                s.existsBefore, s.deleteAttempted, s.existsAfter, s.apiUsed,
                dirsStillPresent, false);
    }

    /**
     * Public entry to the same guarded, directory-only resolution used internally; null means
     * rejected, missing, or not a directory.
     */
    public static BIFile resolveDirectoryBiFile(String dirBody, SandboxGuard guard) {
        return resolveDirectoryFile(dirBody, guard);
    }

    public static boolean directoryExists(String dirBody, SandboxGuard guard) {
        return resolveDirectoryFile(dirBody, guard) != null;
    }

    /**
     * An absent directory counts as empty, but a listing that cannot be made counts as non-empty,
     * so a directory whose contents are unknown is never reported as deletable.
     */
    public static boolean directoryEmptyOrAbsent(String dirBody, SandboxGuard guard) {
        BIFile d = resolveDirectoryFile(dirBody, guard);
        if (d == null) {
            return true;
        }
        try {
            // Any non-empty name in the listing, whatever it is, makes the directory non-empty.
            return listChildNamesRequired(d, Context.NULL).isEmpty();
        } catch (IOException e) {
            log.info("OwnedFilesTreeCleanup: cannot confirm empty (listing unavailable); treating as non-empty body="
                    + dirBody + " — " + e.getMessage());
            return false;
        }
    }

    /**
     * Accepts exactly one non-empty segment after a case-insensitive valsarix/Systems/ prefix:
     * "VALSARIX/systems/Plant1" passes, while "valsarix/Systems/", "valsarix/Systems/A/Graphics" and null
     * fail. This keeps cleanup off the valsarix and Systems roots themselves.
     */
    public static boolean isValidOwnedSystemFolderBody(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        if (!path.regionMatches(true, 0, "valsarix/Systems/", 0, "valsarix/Systems/".length())) {
            return false;
        }
        String rest = path.substring("valsarix/Systems/".length());
        if (rest.isEmpty() || rest.contains("/")) {
            return false;
        }
        return !"valsarix".equals(path) && !"valsarix/Systems".equals(path);
    }

    /**
     * Resolves existence, emptiness and the directory several times, each through the guard, and
     * reports what happened. deleteAttempted is true once emptiness is confirmed, even if the
     * directory vanished before the delete call.
     */
    private static DirDeleteTelemetry deleteEmptyDirectoryWithTelemetry(String dirBody, SandboxGuard guard) {
        boolean existsBefore = directoryExists(dirBody, guard);
        if (!existsBefore) {
            // Missing or guard-rejected: there is nothing to do, and every flag is false.
            return new DirDeleteTelemetry(false, false, false, "");
        }
        if (!directoryEmptyOrAbsent(dirBody, guard)) {
            log.info("OwnedFilesTreeCleanup: skip delete (not empty or listing failed) body=" + dirBody);
            // Non-empty or unlistable: no delete is made, and existsAfter is resolved again rather
            // than assumed.
            return new DirDeleteTelemetry(existsBefore, false, directoryExists(dirBody, guard), "");
        }
        String apiUsed = "";
        BIFile d = resolveDirectoryFile(dirBody, guard);
        if (d != null) {
            try {
                d.delete();
                apiUsed = "BIFile.delete()";
                log.info("OwnedFilesTreeCleanup: deleted empty directory via BIFile.delete body=" + dirBody);
            } catch (IOException e) {
                log.log(Level.INFO, "OwnedFilesTreeCleanup: BIFile.delete failed body=" + dirBody, e);
            }
        }
        // If BIFile.delete threw, or returned without removing the directory, the reflected
        // BFileSystem delete is tried. Labels are joined with "+", e.g.
        // "BIFile.delete()+BFileSystem.delete(FilePath)" when both ran without error.
        boolean stillThere = directoryExists(dirBody, guard);
        if (stillThere) {
            String fsApi = tryBFileSystemDeletePath(dirBody, guard);
            if (!fsApi.isEmpty()) {
                apiUsed = apiUsed.isEmpty() ? fsApi : (apiUsed + "+" + fsApi);
            }
        }
        boolean existsAfter = directoryExists(dirBody, guard);
        return new DirDeleteTelemetry(existsBefore, true, existsAfter, apiUsed);
    }

    /**
     * Scans BFileSystem's public methods named delete or remove and invokes the first that takes
     * (FilePath, Context) or (FilePath) and completes without throwing, returning its signature
     * label. A guard rejection, or no successful candidate, returns empty. Class.getMethods has no
     * fixed order, so with several matches the one tried first can differ.
     */
    private static String tryBFileSystemDeletePath(String dirBody, SandboxGuard guard) {
        try {
            guard.assertWithinFilesRelativePath(dirBody);
        } catch (SecurityException se) {
            return "";
        }
        FilePath fp = new FilePath(PxFileOrd.toCaretFilePath(dirBody));
        Context c = Context.NULL;
        for (Method m : BFileSystem.class.getMethods()) {
            if (!Modifier.isPublic(m.getModifiers())) {
                continue;
            }
            String n = m.getName();
            if (!"delete".equals(n) && !"remove".equals(n)) {
                continue;
            }
            Class<?>[] pt = m.getParameterTypes();
            try {
                if (pt.length == 2
                        && FilePath.class.isAssignableFrom(pt[0])
                        && Context.class.isAssignableFrom(pt[1])) {
                    m.invoke(BFileSystem.INSTANCE, fp, c);
                    log.info("OwnedFilesTreeCleanup: BFileSystem." + n + "(FilePath,Context) body=" + dirBody);
                    return "BFileSystem." + n + "(FilePath,Context)";
                }
                if (pt.length == 1 && FilePath.class.isAssignableFrom(pt[0])) {
                    m.invoke(BFileSystem.INSTANCE, fp);
                    log.info("OwnedFilesTreeCleanup: BFileSystem." + n + "(FilePath) body=" + dirBody);
                    return "BFileSystem." + n + "(FilePath)";
                }
            } catch (Throwable t) {
                log.log(Level.FINE, "OwnedFilesTreeCleanup: BFileSystem." + n + " probe failed for " + dirBody, t);
            }
        }
        log.warning("OwnedFilesTreeCleanup: API limitation — no invokable BFileSystem delete/remove(FilePath[,Context]) for body="
                + dirBody);
        return "";
    }

    /**
     * Checks the guard, then resolves "file:^" plus the body with a null base and falls back to
     * each alternative ord from PxFileOrd.toResolvableOrdCandidates. The first result that is a
     * BIFile and a directory wins. A regular file at the path counts as absent, and all resolution
     * errors are swallowed.
     */
    private static BIFile resolveDirectoryFile(String dirBody, SandboxGuard guard) {
        try {
            guard.assertWithinFilesRelativePath(dirBody);
        } catch (SecurityException se) {
            log.fine("OwnedFilesTreeCleanup: sandbox reject body=" + dirBody);
            return null;
        }
        String ord = PxFileOrd.FILE_CARET_PREFIX + dirBody;
        try {
            BObject o = BOrd.make(ord).get(null);
            if (o instanceof BIFile && isDirectoryLike((BIFile) o)) {
                return (BIFile) o;
            }
        } catch (Exception e) {
            log.fine("OwnedFilesTreeCleanup: resolve dir failed ord=" + ord + " — " + e.getMessage());
        }
        for (String alt : PxFileOrd.toResolvableOrdCandidates(ord)) {
            try {
                BObject o = BOrd.make(alt).get(null);
                if (o instanceof BIFile && isDirectoryLike((BIFile) o)) {
                    return (BIFile) o;
                }
            } catch (Exception ignore) {
                // try next
            }
        }
        return null;
    }

    /**
     * Only BAbstractFile instances can qualify; any other BIFile, or an isDirectory call that
     * throws, is treated as not a directory, which hides it from cleanup.
     */
    private static boolean isDirectoryLike(BIFile f) {
        if (f instanceof BAbstractFile) {
            try {
                return ((BAbstractFile) f).isDirectory();
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    /**
     * @throws IOException if the children cannot be listed safely on this Niagara version
     */
    private static List<String> listChildNamesRequired(BIFile dir, Context cx) throws IOException {
        // Failure is always signalled by IOException, never by an empty list, so callers cannot
        // mistake an unknown listing for an empty directory. A non-BAbstractFile, no usable list
        // method, or an unsupported return type all throw.
        if (!(dir instanceof BAbstractFile)) {
            throw new IOException("API limitation — FILES folder is not BAbstractFile; cannot list children for safe delete");
        }
        BAbstractFile af = (BAbstractFile) dir;
        Context c = cx != null ? cx : Context.NULL;
        Object raw = invokeAbstractFileListChildren(af, c);
        if (raw == null) {
            if (!LIST_API_LIMITATION_LOGGED.getAndSet(true)) {
                log.warning("OwnedFilesTreeCleanup: API limitation — no invokable public list/listNames(...) on "
                        + BAbstractFile.class.getName()
                        + " or " + BFileSystem.class.getName()
                        + "; cannot enumerate FILES directory children for safe cleanup");
            }
            throw new IOException("API limitation — no BAbstractFile/BFileSystem list(FilePath,...)/list(Context) for this Niagara build");
        }
        List<String> names = normalizeChildNameList(raw);
        if (names == null) {
            throw new IOException("API limitation — list* returned an unsupported type; refusing unsafe directory delete");
        }
        return names;
    }

    /**
     * Walks the runtime class and its superclasses for public list or listNames methods taking ()
     * or (Context) and returns the first non-null result; a null result or a throwing call moves
     * on to the next candidate. Only if none answers does it try BFileSystem list/listNames with
     * (FilePath, Context) or (FilePath) on the file's path. An empty array is non-null and is
     * accepted, which later reads as an empty directory.
     */
    private static Object invokeAbstractFileListChildren(BAbstractFile af, Context c) {
        for (Class<?> cl = af.getClass(); cl != null && cl != Object.class; cl = cl.getSuperclass()) {
            for (Method m : cl.getMethods()) {
                if (!Modifier.isPublic(m.getModifiers())) {
                    continue;
                }
                String n = m.getName();
                if (!"list".equals(n) && !"listNames".equals(n)) {
                    continue;
                }
                Class<?>[] pt = m.getParameterTypes();
                try {
                    Object out;
                    if (pt.length == 1 && Context.class.isAssignableFrom(pt[0])) {
                        out = m.invoke(af, c);
                    } else if (pt.length == 0) {
                        out = m.invoke(af);
                    } else {
                        continue;
                    }
                    if (out != null) {
                        return out;
                    }
                } catch (Throwable t) {
                    log.log(Level.FINE, "OwnedFilesTreeCleanup: list probe failed " + m, t);
                }
            }
        }
        try {
            FilePath fp = af.getFilePath();
            // Without a FilePath the file-system fallback cannot be called, so the probe ends with
            // null.
            if (fp == null) {
                return null;
            }
            for (Method m : BFileSystem.class.getMethods()) {
                if (!Modifier.isPublic(m.getModifiers())) {
                    continue;
                }
                String n = m.getName();
                if (!"list".equals(n) && !"listNames".equals(n)) {
                    continue;
                }
                Class<?>[] pt = m.getParameterTypes();
                try {
                    Object out;
                    if (pt.length == 2
                            && FilePath.class.isAssignableFrom(pt[0])
                            && Context.class.isAssignableFrom(pt[1])) {
                        out = m.invoke(BFileSystem.INSTANCE, fp, c);
                    } else if (pt.length == 1 && FilePath.class.isAssignableFrom(pt[0])) {
                        out = m.invoke(BFileSystem.INSTANCE, fp);
                    } else {
                        continue;
                    }
                    if (out != null) {
                        return out;
                    }
                } catch (Throwable t) {
                    log.log(Level.FINE, "OwnedFilesTreeCleanup: BFileSystem list probe failed " + m, t);
                }
            }
        } catch (Throwable t) {
            log.log(Level.FINE, "OwnedFilesTreeCleanup: BFileSystem list fallback", t);
        }
        return null;
    }

    /**
     * Turns a listing into names, dropping null and empty entries. A String[] is copied;
     * Collection elements and other array elements (object or primitive, read through
     * java.lang.reflect.Array) go through String.valueOf. For example, {"a", null, ""} gives
     * ["a"]. An unknown type returns null, which the caller turns into an IOException.
     */
    private static List<String> normalizeChildNameList(Object raw) {
        if (raw instanceof String[]) {
            String[] a = (String[]) raw;
            List<String> out = new ArrayList<>();
            for (String s : a) {
                if (s != null && !s.isEmpty()) {
                    out.add(s);
                }
            }
            return out;
        }
        if (raw instanceof Collection<?>) {
            List<String> out = new ArrayList<>();
            for (Object o : (Collection<?>) raw) {
                if (o != null) {
                    String s = String.valueOf(o);
                    if (!s.isEmpty()) {
                        out.add(s);
                    }
                }
            }
            return out;
        }
        if (raw.getClass().isArray()) {
            int len = Array.getLength(raw);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                Object o = Array.get(raw, i);
                if (o != null) {
                    String s = String.valueOf(o);
                    if (!s.isEmpty()) {
                        out.add(s);
                    }
                }
            }
            return out;
        }
        log.warning("OwnedFilesTreeCleanup: API limitation — list* returned unexpected type "
                + raw.getClass().getName());
        return null;
    }

    /** Per-directory delete telemetry (graphics vs system paths). */
    private static final class DirDeleteTelemetry {
        final boolean existsBefore;
        final boolean deleteAttempted;
        final boolean existsAfter;
        /**
         * Label of the delete call or calls that ran without throwing, joined with "+"; empty when
         * none ran or none succeeded.
         */
        final String apiUsed;

        /**
         * A null apiUsed becomes empty, so log lines and results never print null.
         */
        DirDeleteTelemetry(boolean existsBefore, boolean deleteAttempted, boolean existsAfter, String apiUsed) {
            this.existsBefore = existsBefore;
            this.deleteAttempted = deleteAttempted;
            this.existsAfter = existsAfter;
            this.apiUsed = apiUsed != null ? apiUsed : "";
        }
    }

    /**
     * Structured result summarizing old-owned empty-dir cleanup (graphics + system dirs).
     */
    public static final class OldEmptyDirsCleanupResult {
        /** {@code valsarix/Systems/<old>/Graphics} */
        public final String oldGraphicsDirBody;
        /**
         * The old system folder body; empty when null or an empty body reaches the constructor or
         * skipped.
         */
        public final String oldSystemDirBody;

        public final boolean graphicsDirExistsBefore;
        public final boolean graphicsDirDeleteAttempted;
        public final boolean graphicsDirExistsAfter;
        public final String directoryDeleteApiGraphics;

        public final boolean systemDirExistsBefore;
        public final boolean systemDirDeleteAttempted;
        public final boolean systemDirExistsAfter;
        public final String directoryDeleteApiSystem;

        /** True if either owned directory still exists after cleanup attempts. */
        public final boolean oldDirsStillPresent;
        /**
         * Set from skipped's invalidOrSame argument, or false for a real run. Skipped results
         * leave every existence and attempt flag false.
         */
        public final boolean skippedSameSystemOrInvalid;

        OldEmptyDirsCleanupResult(
                String oldGraphicsDirBody,
                String oldSystemDirBody,
                boolean graphicsDirExistsBefore,
                boolean graphicsDirDeleteAttempted,
                boolean graphicsDirExistsAfter,
                String directoryDeleteApiGraphics,
                boolean systemDirExistsBefore,
                boolean systemDirDeleteAttempted,
                boolean systemDirExistsAfter,
                String directoryDeleteApiSystem,
                boolean oldDirsStillPresent,
                boolean skippedSameSystemOrInvalid) {
            this.oldGraphicsDirBody = oldGraphicsDirBody != null ? oldGraphicsDirBody : "";
            this.oldSystemDirBody = oldSystemDirBody != null ? oldSystemDirBody : "";
            this.graphicsDirExistsBefore = graphicsDirExistsBefore;
            this.graphicsDirDeleteAttempted = graphicsDirDeleteAttempted;
            this.graphicsDirExistsAfter = graphicsDirExistsAfter;
            this.directoryDeleteApiGraphics = directoryDeleteApiGraphics != null ? directoryDeleteApiGraphics : "";
            this.systemDirExistsBefore = systemDirExistsBefore;
            this.systemDirDeleteAttempted = systemDirDeleteAttempted;
            this.systemDirExistsAfter = systemDirExistsAfter;
            this.directoryDeleteApiSystem = directoryDeleteApiSystem != null ? directoryDeleteApiSystem : "";
            this.oldDirsStillPresent = oldDirsStillPresent;
            this.skippedSameSystemOrInvalid = skippedSameSystemOrInvalid;
        }

        /**
         * The Graphics body is derived only from a non-empty oldSys, e.g. "valsarix/Systems/A" gives
         * "valsarix/Systems/A/Graphics"; otherwise both bodies are empty.
         */
        public static OldEmptyDirsCleanupResult skipped(String oldSys, String newSys, boolean invalidOrSame) {
            return new OldEmptyDirsCleanupResult(
                    oldSys != null && !oldSys.isEmpty() ? oldSys + "/Graphics" : "",
                    oldSys != null ? oldSys : "",
                    false, false, false, "",
                    false, false, false, "",
                    false, invalidOrSame);
        }

        /**
         * An empty result with both bodies empty and the skipped flag set.
         */
        public static OldEmptyDirsCleanupResult none() {
            return skipped("", "", true);
        }
    }
}
