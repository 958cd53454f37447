/* Stand-in for the station framework's enum control point. */
package javax.baja.control;

public class BEnumPoint extends BControlPoint {
}
