/* Stand-in for the station framework's job: a component with a state that is alive until it finishes. */
package javax.baja.job;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public class BJob extends BComponent {
  public static final Property jobState = newProperty(1, BJobState.running, null);
  public BJobState getJobState() { return (BJobState) get(jobState); }
  public boolean isAlive() { return getJobState() == BJobState.running; }
  /** Stand-in only: ends the job in the given state. */
  public void finish(BJobState state) { set(jobState, state); }
}
