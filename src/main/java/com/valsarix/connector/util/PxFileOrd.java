/*
 * Turns Niagara file ords and Files-relative paths in many spellings into one comparable `file:^`
 * form, and resolves them to files. `filesRootSegment`, `filesRelativePath` and `toFileCaretOrd`
 * build new paths. `filePathBody` and `canonicalFileOrd` take raw ords apart for storage and
 * comparison. `toResolvableOrdCandidates` and `deleteCandidateOrds` expand one ord into an ordered
 * list of spellings. `resolveBiFile` tries each spelling until one resolves. All methods are
 * static, keep no state, and return empty strings rather than null.
 */
package com.valsarix.connector.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;

/**
 * Canonical {@code file:^} ords for .bois / .px shared files.
 * <p>
 * Example: {@code file:^Files/valsarix/Systems/0003/Graphics/abc.bois}
 * <p>
 * Use {@link #filesRootSegment(String)} for the root segment, {@link #filesRelativePath(String, String, String)}
 * for {@code <root>/Systems/.../Graphics/file.bois}, then {@link #toFileCaretOrd(String)}.
 */
public final class PxFileOrd {

    /** Prefix of canonical file ords. */
    public static final String FILE_CARET_PREFIX = "file:^";
    /**
     * Both prefixes are used to build the extra spellings in `toResolvableOrdCandidates`; the
     * caret form is also stripped from free-form bodies.
     */
    private static final String LOCAL_FILE_PREFIX = "local:|file:";
    private static final String LOCAL_CARET_PREFIX = "local:/^";

    private PxFileOrd() {}
    /** Root segment for ords: trimmed, trailing slashes and one leading slash removed. */
    public static String filesRootSegment(String sandboxRoot) {
        // Null gives an empty segment; a blank string also ends up empty after trimming.
        if (sandboxRoot == null) {
            return "";
        }
        String s = sandboxRoot.trim().replace('\\', '/');
        // The length check keeps a lone "/" so that the single leading-slash strip below turns it
        // into "". Example: " /Files/valsarix/ " becomes "/Files/valsarix", then "Files/valsarix". Only one
        // leading slash goes, so "//a" gives "/a".
        while (s.endsWith("/") && s.length() > 1) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.startsWith("/")) {
            s = s.substring(1);
        }
        return s;
    }

    /** .bois path under the root segment: {@code <root>/Systems/<system>/Graphics/<file>}. */
    public static String filesRelativePath(String filesRootSeg, String safeSystem, String safeFilename) {
        // Parts are joined as given, with no cleaning. An empty root yields "/Systems/...", whose
        // leading slash `toFileCaretOrd` later removes.
        return filesRootSeg + "/Systems/" + safeSystem + "/Graphics/" + safeFilename;
    }

    /** {@code filesRelativePath} => {@code file:^Files/...} (leading slashes removed). */
    public static String toFileCaretOrd(String filesRelativePath) {
        String p = filesRelativePath == null ? "" : filesRelativePath.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        // Slashes are collapsed here and again in `normalizeFilesRelativeBody`, which also trims
        // whitespace. Example: "/Files//valsarix/x.bois" becomes "file:^Files/valsarix/x.bois".
        p = p.replaceAll("/+", "/");
        return FILE_CARET_PREFIX + normalizeFilesRelativeBody(p);
    }

    /** Display/debug: {@code Files/valsarix/...} => {@code /Files/valsarix/...}; empty stays empty. */
    public static String toAbsoluteConfigStylePath(String filesRelativePath) {
        String p = filesRelativePath == null ? "" : filesRelativePath.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        p = p.replaceAll("/+", "/");
        // The check comes after stripping, so "/" or "///" returns "" rather than "/".
        if (p.isEmpty()) {
            return "";
        }
        return "/" + p;
    }

    /** Path relative to Files root: {@code rel} with no leading slash (e.g. {@code Files/valsarix/...}). */
    public static String normalizeFilesRelativeBody(String rel) {
        if (rel == null) {
            return "";
        }
        String r = rel.trim().replace('\\', '/');
        // Whitespace is trimmed before slashes are stripped, so " /a" becomes "a"; collapsing
        // first means one leading slash is left at most.
        r = r.replaceAll("/+", "/");
        while (r.startsWith("/")) {
            r = r.substring(1);
        }
        return r;
    }

    /** Extract Files-relative path: {@code Files/valsarix/Systems/…/*.bois} from ord variants. */
    public static String filePathBody(String raw) {
        // Null and blank input give "", which callers such as `canonicalFileOrd` treat as "no file
        // body found".
        if (raw == null || raw.trim().isEmpty()) {
            return "";
        }
        String s = raw.trim().replace('\\', '/');
        // This handles the "<slot path>|file:<tail>" shape; only the first "|file:" counts.
        int pipe = s.indexOf("|file:");
        if (pipe >= 0) {
            String slotHead = s.substring(0, pipe);
            String tail = s.substring(pipe + "|file:".length()).trim();
            if (tail.startsWith("^")) {
                tail = tail.substring(1);
            }
            // A tail that is itself a full `file:^` ord is unwrapped by the free-form rules
            // instead of being joined to the slot path.
            if (tail.regionMatches(true, 0, FILE_CARET_PREFIX, 0, FILE_CARET_PREFIX.length())) {
                return filePathBodyFreeForm(tail);
            }
            if (tail.regionMatches(true, 0, "valsarix/", 0, "valsarix/".length())) {
                return normalizeFilesRelativeBody(tail);
            }
            // The slot head is used only when its normalized form starts with "/" and there is a
            // tail; it is then joined in front of the tail. Every other case falls back to parsing
            // the whole string.
            String path = OrdUtil.normalizeSlotPath(slotHead);
            if (path.startsWith("/") && !tail.isEmpty()) {
                return normalizeFilesRelativeBody(path.substring(1) + "/" + tail);
            }
        }
        return filePathBodyFreeForm(s);
    }

    /** Strip nested {@code file:^} / {@code ^} / {@code local:/^} / {@code valsarix/} from free-form body. */
    private static String filePathBodyFreeForm(String s) {
        String t = s.replace('\\', '/').replaceAll("/+", "/");
        // The loops peel off nested prefixes case-insensitively, so "file:^FILE:^^x" ends up as
        // "x".
        while (t.regionMatches(true, 0, FILE_CARET_PREFIX, 0, FILE_CARET_PREFIX.length())) {
            t = t.substring(FILE_CARET_PREFIX.length());
        }
        while (t.startsWith("^")) {
            t = t.substring(1);
        }
        while (t.regionMatches(true, 0, LOCAL_CARET_PREFIX, 0, LOCAL_CARET_PREFIX.length())) {
            t = t.substring(LOCAL_CARET_PREFIX.length());
            while (t.startsWith("/")) {
                t = t.substring(1);
            }
            t = t.replaceAll("/+", "/");
        }
        // Everything before the first "valsarix/" is dropped. So
        // "file:^Files/valsarix/Systems/0003/Graphics/abc.bois" becomes
        // "valsarix/Systems/0003/Graphics/abc.bois", and the canonical ord is
        // "file:^valsarix/Systems/0003/Graphics/abc.bois".
        int valsarix = indexIgnoreCase(t, "valsarix/");
        if (valsarix >= 0) {
            return normalizeFilesRelativeBody(t.substring(valsarix));
        }
        return normalizeFilesRelativeBody(t);
    }

    private static int indexIgnoreCase(String haystack, String needle) {
        // Both sides are lowercased with `Locale.ROOT`, and the index is applied to the original
        // string; for the ASCII needle "valsarix/" the positions line up.
        return haystack.toLowerCase(Locale.ROOT)
                .indexOf(needle.toLowerCase(Locale.ROOT));
    }

    /** Normalize to {@code file:^Files/...} for info, widget storage, and compare-on-read. */
    public static String canonicalFileOrd(String ord) {
        if (ord == null) {
            return "";
        }
        String trimmed = ord.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        String body = filePathBody(trimmed);
        if (!body.isEmpty()) {
            return FILE_CARET_PREFIX + body;
        }
        // When no body can be extracted, the trimmed input comes back with backslashes turned into
        // slashes, so the result need not start with `file:^`.
        return trimmed.replace('\\', '/');
    }

    /** True when two ords refer to the same file (canonical form). */
    public static boolean sameCanonicalFileOrd(String a, String b) {
        // Null, empty and blank inputs all canonicalize to "", so any two of them compare as the
        // same file.
        return canonicalFileOrd(a).equals(canonicalFileOrd(b));
    }

    /** Segment after {@code file:^} canonical prefix (for legacy candidate forms). */
    public static String relativeAfterCaret(String fileCaretOrd) {
        String c = canonicalFileOrd(fileCaretOrd);
        // This guards the fallback case of `canonicalFileOrd`, where the result has no `file:^`
        // prefix; such ords give "".
        if (!c.regionMatches(true, 0, FILE_CARET_PREFIX, 0, FILE_CARET_PREFIX.length())) {
            return "";
        }
        return c.substring(FILE_CARET_PREFIX.length());
    }

    /** Ords to try when resolving/deleting — canonical first, then legacy variants. */
    public static List<String> toResolvableOrdCandidates(String canonicalOrAny) {
        // Example: for "file:^Files/valsarix/a.bois", canon and body give "file:^valsarix/a.bois" and
        // "valsarix/a.bois". The list is that canon, "local:|file:^valsarix/a.bois",
        // "file:^local:/^valsarix/a.bois", and finally the raw input.
        String canon = canonicalFileOrd(canonicalOrAny);
        String body = filePathBody(canonicalOrAny);
        if (body.isEmpty() && !canon.isEmpty()) {
            body = relativeAfterCaret(canon);
        }
        // The `LinkedHashSet` drops repeats such as canon equal to `file:^`+body, and it keeps
        // insertion order, so resolvers try the canonical form first.
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        if (!canon.isEmpty()) {
            out.add(canon);
        }
        if (!body.isEmpty()) {
            out.add(FILE_CARET_PREFIX + body);
            out.add(LOCAL_FILE_PREFIX + "^" + body);
            out.add(FILE_CARET_PREFIX + LOCAL_CARET_PREFIX + body);
        }
        // The raw trimmed input goes last, so an ord that the normalization changed can still be
        // tried exactly as it was stored.
        if (!isBlank(canonicalOrAny)) {
            String raw = canonicalOrAny.trim();
            if (!out.contains(raw)) {
                out.add(raw);
            }
        }
        return new ArrayList<String>(out);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Every ord shape to try when deleting a file. */
    public static List<String> deleteCandidateOrds(String existingRaw, String existingCanon,
            String absoluteOrdIfAny) {
        // The candidates are merged in order (raw first, then canonical, then absolute), with
        // duplicates dropped across all three sources.
        LinkedHashSet<String> u = new LinkedHashSet<String>();
        if (existingRaw != null && !existingRaw.trim().isEmpty()) {
            u.addAll(toResolvableOrdCandidates(existingRaw));
            u.add(existingRaw.trim());
        }
        if (existingCanon != null && !existingCanon.trim().isEmpty()) {
            u.addAll(toResolvableOrdCandidates(existingCanon));
            u.add(existingCanon.trim());
        }
        if (absoluteOrdIfAny != null && !absoluteOrdIfAny.trim().isEmpty()) {
            u.addAll(toResolvableOrdCandidates(absoluteOrdIfAny));
            u.add(absoluteOrdIfAny.trim());
        }
        return new ArrayList<String>(u);
    }

    /** True when a file exists for {@code body} (tries all candidate ord shapes). */
    public static boolean fileExistsByBody(String body, BObject resolver) {
        // The body is normalized and prefixed with `file:^`, so `resolveBiFile` then expands it
        // into all candidate spellings.
        String b = normalizeFilesRelativeBody(body);
        if (b.isEmpty()) {
            return false;
        }
        return resolveBiFile(FILE_CARET_PREFIX + b, resolver) != null;
    }

    /** Resolve any ord variant to a {@link BIFile}. */
    public static BIFile resolveBiFile(String anyOrd, BObject resolver) {
        for (String ord : toResolvableOrdCandidates(anyOrd)) {
            if (ord == null || ord.trim().isEmpty()) {
                continue;
            }
            // Any exception from making or resolving an ord is swallowed, and results that are not
            // `BIFile` are skipped; the first spelling that yields a file wins.
            try {
                BObject o = BOrd.make(ord).get(resolver);
                if (o instanceof BIFile) {
                    return (BIFile) o;
                }
            } catch (Exception ignore) {
                // try next ord form
            }
        }
        // Null means no candidate resolved to a file, including when the input was null or blank.
        return null;
    }

    /** Files-relative path => {@code ^Files/...}. */
    public static String toCaretFilePath(String filesRelativePath) {
        String rel = filesRelativePath == null ? "" : filesRelativePath.replace('\\', '/');
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        rel = rel.replaceAll("/+", "/");
        // An empty or slash-only path yields just the caret "^".
        if (rel.isEmpty()) {
            return "^";
        }
        return "^" + rel;
    }
}
