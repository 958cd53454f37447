/* Stand-in for the station framework's boolean change-of-state offnormal algorithm. */
package javax.baja.alarm.ext.offnormal;

import javax.baja.sys.BComponent;

public class BBooleanChangeOfStateAlgorithm extends BComponent {
}
