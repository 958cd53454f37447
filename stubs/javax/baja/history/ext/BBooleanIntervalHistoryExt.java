/* Stand-in for the station framework's interval history extension of a boolean point. */
package javax.baja.history.ext;

public class BBooleanIntervalHistoryExt extends BHistoryExt {
}
