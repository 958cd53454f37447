/* Stand-in for the station framework's navigation node: anything with navigable children. */
package javax.baja.nav;

public interface BINavNode {
  BINavNode[] getNavChildren();
}
