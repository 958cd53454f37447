/* Stand-in for the station framework's web service: whether HTTPS is enabled and the port it binds, as data. */
package javax.baja.web;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;

public class BWebService extends BAbstractService {
  public static final Property httpsEnabled = newProperty(0, true, null);
  public static final Property httpsPort = newProperty(0, 443, null);

  /** The station's first web service, or null. */
  public static BWebService getMainService() {
    try { return (BWebService) Sys.getService(Sys.loadType(BWebService.class)); } catch (Exception e) { return null; }
  }
  public boolean getHttpsEnabled() { return getBoolean(httpsEnabled); }
  public Port getHttpsPort() { return new Port(getInt(httpsPort)); }

  /** The port the HTTPS listener binds. */
  public static final class Port {
    private final int port;
    Port(int port) { this.port = port; }
    public int getBindingPort() { return port; }
  }
}
