/* Stand-in for the station framework's status-bearing interface. */
package javax.baja.status;

public interface BIStatus {
  BStatus getStatus();
}
