/* Stand-in for the station framework's driver tuning policy: a named component in a tuning policy map. */
package javax.baja.driver.point;

import javax.baja.sys.BComponent;

public class BTuningPolicy extends BComponent {
}
