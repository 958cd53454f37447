/* Stand-in for the station framework's history extension on a point: here only whether it is enabled. */
package javax.baja.history.ext;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public abstract class BHistoryExt extends BComponent {
  public static final Property enabled = newProperty(0, false, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
}
