/*
 * Turns ORD strings and slot paths into one normalised slot-path form and derives station ORDs,
 * parent ORDs and slot names from it. Every public method first calls normalizeSlotPath, so all
 * accept the same prefixed or backslashed inputs.
 */
package com.valsarix.connector.util;

/**
 * Shared helpers for Niagara slot ORD handling. All functions are pure string
 * transforms — no Baja runtime dependency — so behaviour is identical across
 * Windows and Linux.
 *
 * <p>Rules:
 * <ul>
 *   <li>Strip nested prefixes: {@code station:}, {@code slot:}, {@code |slot:}, {@code station:|slot:}.</li>
 *   <li>Unify separators: {@code \} → {@code /}.</li>
 *   <li>Collapse duplicate slashes: {@code //} → {@code /}.</li>
 *   <li>Strip trailing slash (keep a single leading slash).</li>
 * </ul>
 */
public final class OrdUtil {

    private OrdUtil() {
    }

    /**
     * Normalise a raw ORD, slot path, or {@code "slot:..."} segment to a
     * leading {@code /} slot path.
     *
     * @return A normalised path, or empty string for null input.
     */
    public static String normalizeSlotPath(String rawOrd) {
        if (rawOrd == null) return "";
        String s = rawOrd.trim().replace('\\', '/');
        // Repeatedly strip known ORD prefixes until stable.
        boolean stripped;
        // Each pass removes one prefix and loops until none matches, so
        // "station:|slot:/valsarix//Zone1/" loses everything through "|slot:" and later becomes
        // "/valsarix/Zone1". "|slot:" is found anywhere and matched case-sensitively, while
        // "station:" and "slot:" must lead but match in any case.
        do {
            stripped = false;
            int pipe = s.indexOf("|slot:");
            if (pipe >= 0) {
                s = s.substring(pipe + "|slot:".length());
                stripped = true;
            } else if (s.regionMatches(true, 0, "station:", 0, "station:".length())) {
                s = s.substring("station:".length());
                stripped = true;
            } else if (s.regionMatches(true, 0, "slot:", 0, "slot:".length())) {
                s = s.substring("slot:".length());
                stripped = true;
            }
        } while (stripped);

        // Collapse duplicate slashes
        s = s.replaceAll("/+", "/");
        // Strip trailing slash (keep leading)
        while (s.endsWith("/") && s.length() > 1) {
            s = s.substring(0, s.length() - 1);
        }
        // Paths without a leading slash gain one, so "Zone1" becomes "/Zone1"; an empty result
        // stays empty.
        if (!s.startsWith("/") && !s.isEmpty()) {
            s = "/" + s;
        }
        return s;
    }

    /**
     * Full station-qualified slot ORD, e.g.
     * {@code station:|slot:/demo/controllers}.
     *
     * @param rawOrd path or ORD fragment
     * @return canonical {@code station:|slot:<path>} or empty if input empty
     */
    public static String toStationSlotOrd(String rawOrd) {
        String p = normalizeSlotPath(rawOrd);
        if (p.isEmpty()) return "";
        return "station:|slot:" + p;
    }

    /**
     * Parent container ORD of a component ORD.
     *
     * @param rawComponentOrd existing component ORD (e.g. {@code /demo/folder/agent})
     * @return {@code station:|slot:/demo/folder}, or empty if no parent can be derived
     */
    public static String parentOrdFromComponentOrd(String rawComponentOrd) {
        String p = normalizeSlotPath(rawComponentOrd);
        if (p.isEmpty()) return "";
        int last = p.lastIndexOf('/');
        // A top-level path such as "/demo" has its only slash at index 0 and so no parent;
        // "/demo/folder/agent" yields station:|slot:/demo/folder.
        if (last < 1) return "";
        String parent = p.substring(0, last);
        return "station:|slot:" + parent;
    }

    /** Last path segment name of a component ORD. */
    public static String slotNameFromComponentOrd(String rawComponentOrd) {
        String p = normalizeSlotPath(rawComponentOrd);
        if (p.isEmpty()) return "";
        int last = p.lastIndexOf('/');
        if (last < 0) return p;
        // "/demo/folder/agent" gives "agent", and "/" gives an empty name.
        return p.substring(last + 1);
    }
}
