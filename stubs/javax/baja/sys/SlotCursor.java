/* Stand-in for the station framework's SlotCursor: walks a snapshot of a component's slots. */
package javax.baja.sys;

import java.util.List;

public final class SlotCursor {
  private final List<? extends Slot> slots;
  private int i = -1;
  SlotCursor(List<? extends Slot> slots) { this.slots = slots; }
  public boolean next() { return ++i < slots.size(); }
  public Slot get() { return slots.get(i); }
}
