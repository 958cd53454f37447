/* Stand-in for the station framework's folder: a plain component that holds others. */
package javax.baja.util;

import javax.baja.sys.BComponent;

public class BFolder extends BComponent {
}
