/*
 * Stand-in for the station framework's station: the root component of the tree. start makes it
 * the station that Sys answers with and starts every component; stop stops them.
 */
package javax.baja.sys;

public class BStation extends BComponent {
  private final String stationName;
  public BStation(String stationName) { this.stationName = stationName; }
  public String getStationName() { return stationName; }

  /** Stand-in only: mounts this station as the running one and starts its components. */
  public void startStation() { Sys.station = this; start(); }
  /** Stand-in only: stops every component. */
  public void stopStation() { stop(); }
}
