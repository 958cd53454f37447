/*
 * Reports the version the Baja module system records for an anchor class, or the FALLBACK string
 * when that lookup gives null, blank text or fails.
 */
package com.valsarix.connector.util;

import javax.baja.sys.BModule;

/**
 * Resolves the valsarix-connector module version at runtime via {@link BModule#getClassVersion(Class)}.
 * When unavailable, returns {@link #FALLBACK}.
 */
public final class ValsarixVersion {

    /** Version reported when the module version cannot be read. */
    static final String FALLBACK = "1.0.50";

    private ValsarixVersion() {}

    public static String getRuntimeModuleVersion(Class<?> anchorClass) {
        try {
            Object v = BModule.getClassVersion(anchorClass);
            if (v == null) return FALLBACK;
            String s = v.toString().trim();
            return s.isEmpty() ? FALLBACK : s;
        } catch (Throwable ignored) {
            return FALLBACK;
        }
    }
}
