/*
 * Stand-in for the station framework's station: the root component of the tree. startStation
 * makes it the station that Sys answers with, with its home folders, and starts every component.
 */
package javax.baja.sys;

public class BStation extends BComponent {
  private final String stationName;
  public BStation(String stationName) { this.stationName = stationName; }
  public String getStationName() { return stationName; }

  /** Stand-in only: mounts this station as the running one, makes its home folders and starts its components. */
  public void startStation() {
    Sys.getStationHome().mkdirs();
    Sys.getNiagaraSharedUserHome().mkdirs();
    Sys.station = this;
    start();
  }
  /** Stand-in only: stops every component. */
  public void stopStation() { stop(); }
}
