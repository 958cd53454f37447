/* Stand-in for the station framework's interval history extension of a numeric point. */
package javax.baja.history.ext;

public class BNumericIntervalHistoryExt extends BHistoryExt {
}
