/* Stand-in for the station framework's numeric control point. */
package javax.baja.control;

public class BNumericPoint extends BControlPoint {
}
