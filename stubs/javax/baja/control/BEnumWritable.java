/* Stand-in for the station framework's writable enum point. */
package javax.baja.control;

public class BEnumWritable extends BEnumPoint {
}
