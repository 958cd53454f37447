/* Stand-in for the station framework's module registry: a class's module version is its jar's Implementation-Version. */
package javax.baja.sys;

public final class BModule {
  private BModule() {}
  public static Object getClassVersion(Class<?> c) {
    Package p = c.getPackage();
    return p == null ? null : p.getImplementationVersion();
  }
}
