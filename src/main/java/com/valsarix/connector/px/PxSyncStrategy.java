/*
 * Declares one method taking a PX ORD, path, format and overwrite flag, returning a String.
 */
package com.valsarix.connector.px;

public interface PxSyncStrategy {
    String syncPx(String pxOrd, String pxPath, String format, boolean overwrite);

}
