/* Stand-in for the station framework's boolean control point. */
package javax.baja.control;

public class BBooleanPoint extends BControlPoint {
}
