/*
 * Stand-in for the station framework's control point: facets, an optional proxy extension that
 * ties it to a field device, and the out value that extension reads.
 */
package javax.baja.control;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;

public abstract class BControlPoint extends BComponent {
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public static final Property proxyExt = newProperty(0, (javax.baja.sys.BValue) null, null);
  public static final Property out = newProperty(1, "", null);

  public BFacets getFacets() { return (BFacets) get(facets); }
  public void setFacets(BFacets v) { set(facets, v); }
  public BComponent getProxyExt() { return (BComponent) get(proxyExt); }
  public void setProxyExt(BComponent v) { set(proxyExt, v); }
  public String getOut() { return getString(out); }
  public void setOut(String v) { setString(out, v, null); }
}
