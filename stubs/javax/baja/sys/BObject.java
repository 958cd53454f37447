/* Stand-in for the station framework's root object type: every object reports its Type. */
package javax.baja.sys;

public abstract class BObject {
  public Type getType() { return Sys.loadType(getClass()); }
}
