/* Stand-in for the station framework's writable boolean point. */
package javax.baja.control;

public class BBooleanWritable extends BBooleanPoint {
}
