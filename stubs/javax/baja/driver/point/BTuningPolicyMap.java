/* Stand-in for the station framework's tuning policy map: its policies are its child components. */
package javax.baja.driver.point;

import javax.baja.sys.BComponent;

public class BTuningPolicyMap extends BComponent {
  public BTuningPolicy[] getPolicies() { return getChildren(BTuningPolicy.class); }
  /** The policy in the slot of that name, or null. */
  public BTuningPolicy getPolicy(String name) { return get(name) instanceof BTuningPolicy ? (BTuningPolicy) get(name) : null; }
}
