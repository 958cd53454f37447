/* Stand-in for the station framework's writable numeric point. */
package javax.baja.control;

public class BNumericWritable extends BNumericPoint {
}
