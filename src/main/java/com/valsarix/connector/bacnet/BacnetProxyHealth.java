/*
 * Decides from a BACnet proxy extension's read status and last read error whether the device
 * reported an unknown object. Any failure while reading those values counts as an empty string, so
 * a broken or null extension is reported as not unknown.
 */
package com.valsarix.connector.bacnet;

import javax.baja.bacnet.point.BBacnetProxyExt;

/**
 * BacnetProxyHealth
 *
 * 功能：根据 BACnet 代理扩展的读状态与最近读错误判断对象是否为 “unknown object”。
 */

public final class BacnetProxyHealth {
  /** 禁止工具类实例化。 */
  private BacnetProxyHealth() { }
  /** isObjectUnknown：读状态或最近读错误表明对象未知时返回 true。 */
public static boolean isObjectUnknown(final BBacnetProxyExt ext) {
    if(ext == null) return false;
    return isObjectUnknownText(readStatus(ext)) || isObjectUnknownText(lastReadError(ext));
  }
  /** readStatus：读状态的文本；失败时返回空串。 */
public static String readStatus(final BBacnetProxyExt ext) {
    if(ext == null) return "";
    // String.valueOf turns a null status into the text "null", which the check does not treat as
    // an unknown object.
    try { return String.valueOf(ext.getReadStatus()); } catch(Throwable ignored) { return ""; }
  }
  /** lastReadError：最近读错误的文本；无错误或失败时返回空串。 */
public static String lastReadError(final BBacnetProxyExt ext) {
    if(ext == null) return "";
    try {
      // A null error becomes an empty string instead of the text "null".
      if (ext.getLastReadError() == null) return "";
      return String.valueOf(ext.getLastReadError());
    } catch(Throwable ignored) { return ""; }
  }

  /** isObjectUnknownText：规范化分隔符与空格后检查是否含 “UNKNOWN OBJECT”。 */
public static boolean isObjectUnknownText(final String text) {
    if(text == null || text.isEmpty()) return false;
    // Separators become spaces, so "unknown-object", "Unknown_Object" and "UNKNOWN:OBJECT" all
    // reach the same form.
    String normalized = text.toUpperCase().replace('-', ' ').replace('_', ' ').replace(':', ' ');
    while(normalized.contains("  ")) normalized = normalized.replace("  ", " ");
    normalized = normalized.trim();
    // The joined form also catches camel-case text such as "unknownObject".
    return normalized.contains("UNKNOWN OBJECT") || normalized.contains("UNKNOWNOBJECT");
  }
}
