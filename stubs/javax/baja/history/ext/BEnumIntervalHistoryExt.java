/* Stand-in for the station framework's interval history extension of a enum point. */
package javax.baja.history.ext;

public class BEnumIntervalHistoryExt extends BHistoryExt {
}
