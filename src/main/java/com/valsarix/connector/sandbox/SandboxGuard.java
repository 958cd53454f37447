/*
 * Checks paths against a sandbox root fixed at construction and throws SecurityException for any
 * path outside it. Slot paths and ORDs go through OrdUtil.normalizeSlotPath, are rejected if empty
 * or holding a '..' segment, and must then equal the root or start with the root plus '/'. FILES
 * paths are trimmed of leading slashes and compared with the segment PxFileOrd.filesRootSegment
 * derives from the root; file:^ ORDs are reduced to that relative form first. isWithinSandbox
 * turns the slot check into a boolean.
 */
package com.valsarix.connector.sandbox;

import com.valsarix.connector.util.OrdUtil;
import com.valsarix.connector.util.PxFileOrd;

import java.util.logging.Logger;

/**
 * Enforces that all mutations stay within the configured sandbox root.
 *
 * <p>All public methods are pure string logic.
 * Behaviour is identical on Windows and Linux.
 */
public final class SandboxGuard {

    private static final Logger log = Logger.getLogger("com.valsarix.connector.sandbox");

    private final String sandboxRoot; // normalised, no trailing slash, always starts with "/"

    /**
     * @param sandboxRoot The sandbox root path as supplied in the module config.
     */
    public SandboxGuard(String sandboxRoot) {
        // Normalisation maps null or blank input to an empty string, so the check below rejects
        // both; " \valsarix\ " becomes "/valsarix".
        this.sandboxRoot = normaliseRoot(sandboxRoot);
        if (this.sandboxRoot.isEmpty()) {
            throw new IllegalArgumentException("sandboxRoot must not be empty after normalisation");
        }
    }

    /**
     * Normalise a raw ORD/slot string into a clean slot path (no ORD prefixes, cross-platform separators).
     *
     * @param rawPath  e.g. {@code station:|slot:/valsarix/Zone1} or {@code slot:\valsarix\Zone1}
     * @return         clean path, e.g. {@code /valsarix/Zone1}
     */
    public String normalizeSlotPath(String rawPath) {
        return OrdUtil.normalizeSlotPath(rawPath);
    }

    /**
     * Assert that the supplied path is within the configured sandbox root.
     *
     * @param rawOrd  The path to check. Can be a full ORD or a plain slot path.
     * @throws SecurityException with a descriptive message including the offending path
     *                           and the configured sandbox root if the path is outside the sandbox.
     */
    public void assertWithinSandbox(String rawOrd) {
        // Whitespace-only input stops here; input made only of ORD prefixes, such as
        // "station:|slot:", passes this test and is caught by the empty check after normalising.
        if (rawOrd == null || rawOrd.trim().isEmpty()) {
            throw new SecurityException(
                    "SANDBOX VIOLATION: path is null or empty. All mutations must stay within the "
                            + "configured sandbox root '" + sandboxRoot + "'.");
        }

        String slotPath = OrdUtil.normalizeSlotPath(rawOrd);

        if (slotPath.isEmpty()) {
            throw new SecurityException(
                    "SANDBOX VIOLATION: path normalised to empty after stripping prefixes: '"
                            + rawOrd + "'.");
        }

        // Only a segment that is exactly ".." counts, so "/valsarix/a..b" passes; this must run
        // before the prefix test, because "/valsarix/../x" would otherwise match the "/valsarix/"
        // prefix.
        if (containsParentTraversal(slotPath)) {
            throw new SecurityException(
                    "SANDBOX VIOLATION: path must not contain '..' segments: '" + rawOrd + "'.");
        }

        log.fine("SandboxGuard: raw='" + rawOrd + "' normalized='" + slotPath
                + "' sandbox_root='" + sandboxRoot + "'");

        // Allow the sandbox root itself and any strict child.
        if (!slotPath.equals(sandboxRoot) && !slotPath.startsWith(sandboxRoot + "/")) {
            // The '/' appended to the root keeps sibling names out: with root "/valsarix", "/valsarix"
            // and "/valsarix/Zone1" pass but "/valsarixX" reaches this throw.
            throw new SecurityException(
                    "SANDBOX VIOLATION: '" + rawOrd + "' (normalised '" + slotPath + "') "
                            + "is not within '" + sandboxRoot + "'. "
                            + "All mutations must stay within the configured sandbox root.");
        }
    }

    /**
     * Niagara {@code FILES} relative path must lie under the FILES segment of the configured sandbox
     * (as mapped by {@link PxFileOrd#filesRootSegment(String)}).
     *
     * @param filesRelativePath e.g. {@code /views/x.jar}
     * @throws SecurityException if outside sandbox
     */
    public void assertWithinFilesRelativePath(String filesRelativePath) {
        if (filesRelativePath == null || filesRelativePath.trim().isEmpty()) {
            throw new SecurityException("SANDBOX VIOLATION: FILES path is null or empty.");
        }
        // Backslashes become '/', leading slashes are dropped and repeats collapsed, so
        // "//views//x.jar" becomes "views/x.jar" before comparison.
        String rel = filesRelativePath.trim().replace('\\', '/');
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        rel = rel.replaceAll("/+", "/");
        if (containsParentTraversal("/" + rel)) {
            throw new SecurityException(
                    "SANDBOX VIOLATION: FILES path must not contain '..' segments: '"
                            + filesRelativePath + "'.");
        }
        // rel must equal this segment or begin with it plus '/'; an empty segment is refused,
        // since an empty rel, such as from input "/", would otherwise equal it.
        String rootSeg = PxFileOrd.filesRootSegment(sandboxRoot);
        if (rootSeg.isEmpty()) {
            throw new SecurityException("SANDBOX VIOLATION: invalid sandbox root for FILES check.");
        }
        if (!rel.equals(rootSeg) && !rel.startsWith(rootSeg + "/")) {
            throw new SecurityException("SANDBOX VIOLATION: FILES path '" + filesRelativePath
                    + "' is not under FILES root segment '" + rootSeg + "' (sandbox " + sandboxRoot + ").");
        }
    }

    /**
     * Applies {@link #assertWithinFilesRelativePath(String)} to {@code file:^} PX ORDs.
     *
     * @param fileCaretOrd e.g. {@code file:^Web/themes/x.jar}
     */
    public void assertWithinFilesCaretOrd(String fileCaretOrd) {
        if (fileCaretOrd == null || fileCaretOrd.trim().isEmpty()) {
            throw new SecurityException("SANDBOX VIOLATION: file ORD is null or empty.");
        }
        // PxFileOrd canonicalises the ORD and extracts the part after the caret; an empty part is
        // treated as not a file:^ ORD, otherwise the part, e.g. Web/themes/x.jar, gets the FILES
        // check.
        String c = PxFileOrd.canonicalFileOrd(fileCaretOrd.trim());
        String rel = PxFileOrd.relativeAfterCaret(c);
        if (rel.isEmpty()) {
            throw new SecurityException("SANDBOX VIOLATION: not a file:^ PX ORD: " + fileCaretOrd);
        }
        assertWithinFilesRelativePath(rel);
    }

    /**
     * Returns {@code true} if the given path is within the sandbox (non-throwing variant).
     *
     * @param rawOrd The path to check.
     * @return {@code true} if within sandbox, {@code false} otherwise.
     */
    public boolean isWithinSandbox(String rawOrd) {
        try {
            // Every rejection from the full check, including null and traversal cases, maps to
            // false.
            assertWithinSandbox(rawOrd);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Returns the normalised sandbox root path (no ORD prefix, no trailing slash).
     */
    public String getSandboxRoot() {
        return sandboxRoot;
    }

    // ------------------------------------------------------------------------
    // Private helpers
    // ------------------------------------------------------------------------

    /**
     * Normalise a raw sandbox root configured value into a clean slot path.
     * Unifies separators, removes duplicate slashes, strips trailing slash
     * and ensures a leading "/".
     */
    private static String normaliseRoot(String raw) {
        // Null maps to empty so the constructor's emptiness test covers it.
        if (raw == null) return "";
        String s = raw.trim().replace('\\', '/');
        // collapse duplicate slashes
        s = s.replaceAll("/+", "/");
        // remove trailing slash
        while (s.endsWith("/") && s.length() > 1) {
            // The length guard keeps a lone "/" as "/" instead of emptying it.
            s = s.substring(0, s.length() - 1);
        }
        // ensure leading slash
        if (!s.startsWith("/") && !s.isEmpty()) {
            // "valsarix//Zone1/" has become "valsarix/Zone1" by now and gains its slash here as
            // "/valsarix/Zone1".
            s = "/" + s;
        }
        return s;
    }

    /**
     * Return true if the normalised slot path contains any ".." segment.
     */
    private static boolean containsParentTraversal(String slotPath) {
        // A leading '/' yields an empty first segment from split, which never equals "..".
        if (slotPath.isEmpty()) return false;
        // Split on '/' and look for any standalone ".." component
        for (String seg : slotPath.split("/")) {
            if ("..".equals(seg)) return true;
        }
        return false;
    }
}
