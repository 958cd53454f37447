/*
 * Maps a BACnet object class, given as a short code or as a full hyphenated or camel-case name, to
 * an immutable bundle of the class code, BACnet object-type number, control point, proxy
 * extension, component type label, tuning policy and writability. fromAny tries the code first and
 * then turns full names into codes; both entry points return null for anything unknown. Every
 * successful call builds new point and extension instances, so callers never share them. Input
 * classes get read-only point types, while output, value and string classes get writable ones.
 */
package com.valsarix.connector.bacnet;

import java.util.Locale;

import javax.baja.bacnet.point.BBacnetBooleanProxyExt;
import javax.baja.bacnet.point.BBacnetEnumProxyExt;
import javax.baja.bacnet.point.BBacnetNumericProxyExt;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.bacnet.point.BBacnetStringProxyExt;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;

/**
 * BacnetPointKinds
 *
 * 功能：把 BACnet 对象类别映射为对象类型号、控制点、代理扩展及组件类型。
 */

public final class BacnetPointKinds {
  public final String objectClass;
  public final int objectType;
  /**
   * A new instance is created on every fromCanonical call, so a caller may add it to a component
   * tree without affecting other results.
   */
  public final BControlPoint point;
  public final BBacnetProxyExt proxyExt;
  public final String componentType;
  /**
   * Derived in the constructor from objectClass, so every alias of a class gets the policy of its
   * stored code.
   */
  public final String tuningPolicy;
  public final boolean writable;

  private BacnetPointKinds(String objectClass, int objectType, BControlPoint point, BBacnetProxyExt proxyExt, String componentType, boolean writable) {
    this.objectClass=objectClass; this.objectType=objectType; this.point=point; this.proxyExt=proxyExt; this.componentType=componentType; this.writable=writable;
    // For string kinds this sees "SV" whatever alias the caller passed, because the stored class
    // is always SV.
    this.tuningPolicy=ValsarixTuningPolicies.policyForObjectClass(objectClass);
  }
  /** fromAny：先按规范码解析，再识别完整对象类别名。 */
public static BacnetPointKinds fromAny(String raw) {
    // Codes are tried first, so a short input such as "ai" is resolved by fromCanonical before any
    // full-name matching.
    BacnetPointKinds canonical=fromCanonical(raw);
    if (canonical!=null) return canonical;
    // A null input becomes empty and returns null, the same as a blank one.
    String s=raw==null?"":raw.trim();
    if (s.isEmpty()) return null;
    // 完整对象类别名（驼峰或连字符写法，不区分大小写）映射到规范码；未知时返回 null。
    if ("analogInput".equalsIgnoreCase(s)||"analog-input".equalsIgnoreCase(s)) return fromCanonical("AI");
    if ("analogOutput".equalsIgnoreCase(s)||"analog-output".equalsIgnoreCase(s)) return fromCanonical("AO");
    if ("analogValue".equalsIgnoreCase(s)||"analog-value".equalsIgnoreCase(s)) return fromCanonical("AV");
    if ("binaryInput".equalsIgnoreCase(s)||"binary-input".equalsIgnoreCase(s)) return fromCanonical("BI");
    if ("binaryOutput".equalsIgnoreCase(s)||"binary-output".equalsIgnoreCase(s)) return fromCanonical("BO");
    if ("binaryValue".equalsIgnoreCase(s)||"binary-value".equalsIgnoreCase(s)) return fromCanonical("BV");
    // Both the "multistate" and "multiState" spellings are listed, although equalsIgnoreCase
    // already makes them match each other.
    if ("multistateInput".equalsIgnoreCase(s)||"multiStateInput".equalsIgnoreCase(s)||"multi-state-input".equalsIgnoreCase(s)) return fromCanonical("MI");
    if ("multistateOutput".equalsIgnoreCase(s)||"multiStateOutput".equalsIgnoreCase(s)||"multi-state-output".equalsIgnoreCase(s)) return fromCanonical("MO");
    if ("multistateValue".equalsIgnoreCase(s)||"multiStateValue".equalsIgnoreCase(s)||"multi-state-value".equalsIgnoreCase(s)) return fromCanonical("MV");
    return null;
  }
  /** fromCanonical：按规范码（AI/AO/AV/BI/BO/BV/MI/MO/MV 及字符串类）生成点类别；未知时返回 null。 */
public static BacnetPointKinds fromCanonical(String canonical) {
    // Trimming and upper-casing let " av " and "Av" both reach the AV case, in any default locale.
    String t=canonical==null?"":canonical.trim().toUpperCase(Locale.ROOT);
    // The three-letter multi-state aliases drop their S, so "MSV" reaches the MV case.
    if ("MSV".equals(t)||"MSI".equals(t)||"MSO".equals(t)) t="M"+t.substring(2);
    switch(t) {
      // Object-type numbers follow the BACnet object-type enumeration: 0 to 5 for analog and
      // binary, 13, 14 and 19 for multi-state, and 40 for the string value.
      case "BI": return new BacnetPointKinds("BI",3,new BBooleanPoint(),new BBacnetBooleanProxyExt(),"boolean_point",false);
      case "BO": return new BacnetPointKinds("BO",4,new BBooleanWritable(),new BBacnetBooleanProxyExt(),"boolean_writable",true);
      case "BV": return new BacnetPointKinds("BV",5,new BBooleanWritable(),new BBacnetBooleanProxyExt(),"boolean_writable",true);
      // Input kinds are read-only control points with writable set to false; outputs and values
      // use the writable point classes.
      case "AI": return new BacnetPointKinds("AI",0,new BNumericPoint(),new BBacnetNumericProxyExt(),"numeric_point",false);
      case "AO": return new BacnetPointKinds("AO",1,new BNumericWritable(),new BBacnetNumericProxyExt(),"numeric_writable",true);
      case "AV": return new BacnetPointKinds("AV",2,new BNumericWritable(),new BBacnetNumericProxyExt(),"numeric_writable",true);
      case "MI": return new BacnetPointKinds("MI",13,new BEnumPoint(),new BBacnetEnumProxyExt(),"enum_point",false);
      case "MO": return new BacnetPointKinds("MO",14,new BEnumWritable(),new BBacnetEnumProxyExt(),"enum_writable",true);
      case "MV": return new BacnetPointKinds("MV",19,new BEnumWritable(),new BBacnetEnumProxyExt(),"enum_writable",true);
      // Four aliases all collapse to class "SV" with object type 40 and a string writable point.
      case "SI": case "ST": case "STRING": case "SV": return new BacnetPointKinds("SV",40,new BStringWritable(),new BBacnetStringProxyExt(),"string_writable",true);
      default: return null;
    }
  }
}
