/* Stand-in for the station framework's writable string point. */
package javax.baja.control;

public class BStringWritable extends BControlPoint {
}
