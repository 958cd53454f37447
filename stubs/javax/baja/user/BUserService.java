/* Stand-in for the station framework's user service: the station's users are its child BUser components. */
package javax.baja.user;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;

public class BUserService extends BAbstractService {
  public static BUserService getService() {
    try { return (BUserService) Sys.getService(Sys.loadType(BUserService.class)); } catch (Exception e) { return null; }
  }
  public BUser[] getUsers() { return getChildren(BUser.class); }
}
