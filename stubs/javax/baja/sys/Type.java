/* Stand-in for the station framework's Type: here simply the Java class behind it. */
package javax.baja.sys;

public final class Type {
  final Class<?> cls;
  Type(Class<?> cls) { this.cls = cls; }
  public boolean is(Type t) { return t != null && t.cls.isAssignableFrom(cls); }
  @Override public String toString() { return cls.getSimpleName().replaceFirst("^B(?=[A-Z])", ""); }
}
