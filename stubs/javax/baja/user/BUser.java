/* Stand-in for the station framework's user: a component with contact details and an enabled flag. */
package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public class BUser extends BComponent {
  public static final Property enabled = newProperty(0, true, null);
  public static final Property email = newProperty(0, "", null);
  public static final Property cellPhoneNumber = newProperty(0, "", null);

  public boolean getEnabled() { return getBoolean(enabled); }
  public String getEmail() { return getString(email); }
  public String getCellPhoneNumber() { return getString(cellPhoneNumber); }
}
