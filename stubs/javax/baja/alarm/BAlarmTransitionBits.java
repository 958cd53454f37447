/* Stand-in for the station framework's alarm transition bits: a set of toOffnormal, toFault, toNormal, toAlert. */
package javax.baja.alarm;

import javax.baja.sys.BValue;

public final class BAlarmTransitionBits extends BValue {
  public static final BAlarmTransitionBits toOffnormal = new BAlarmTransitionBits(1), toFault = new BAlarmTransitionBits(2),
      toNormal = new BAlarmTransitionBits(4), toAlert = new BAlarmTransitionBits(8);
  private final int bits;
  private BAlarmTransitionBits(int bits) { this.bits = bits; }
  /** The bits of original with those of change set (on) or cleared. */
  public static BAlarmTransitionBits make(BAlarmTransitionBits original, BAlarmTransitionBits change, boolean on) {
    return new BAlarmTransitionBits(on ? original.bits | change.bits : original.bits & ~change.bits);
  }
  public boolean includes(BAlarmTransitionBits b) { return (bits & b.bits) == b.bits; }
  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    String[] n = { "toOffnormal", "toFault", "toNormal", "toAlert" };
    for (int i = 0; i < 4; i++) if ((bits & (1 << i)) != 0) sb.append(sb.length() > 0 ? "," : "").append(n[i]);
    return sb.toString();
  }
}
